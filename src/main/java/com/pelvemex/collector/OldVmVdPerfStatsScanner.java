/*
 * Keeps, for each VM and each virtual disk, an early performance sample taken from the stats
 * tables, serves these through two lookup methods, and saves each new set back to the database.
 * VMs use a window of the last seven days, while disks use all stored data. At construction, a
 * one-shot timer loads the last saved sets into vmMap and vdMap, and a daemon timer then runs
 * refresh repeatedly. refresh gets all VMs from the hypervisor multiplexor, builds the VM map with
 * checkVms and the disk map with checkVds, swaps each into place under lockObject, and saves both
 * under one timestamp. Both check methods try a bulk query first and then fall back to one query
 * per VM or disk that the bulk pass did not cover.
 */
package com.pelvemex.collector;

import com.pelvemex.db.DatabaseOperation.Ordering;
import com.pelvemex.db.OldVdPerfStatContainer;
import com.pelvemex.db.OldVmPerfStatContainer;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetOldVdPerfStats;
import com.pelvemex.db.transactions.GetOldVmPerfStats;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.SetOldVdPerfStats;
import com.pelvemex.db.transactions.SetOldVmPerfStats;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * collects performance stats of all VMs and Disks.
 *
 */
public class OldVmVdPerfStatsScanner {

    private static Logger logger = Logger.getLogger("collector");

    /**
     * Created eagerly when the class is initialised, so the first use of getInstance also starts
     * both timers.
     */
    private static OldVmVdPerfStatsScanner instance = new OldVmVdPerfStatsScanner();

    // timer to fire the background scanner task
    private Timer backgroundTaskTimer;

    // lock is used to protect both vmMap and vdMap, as they should be
    // changed at same time
    private final Object lockObject = new Object();

    private AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * Keyed by VM uuid (vcenter_uuid). This class only ever replaces the whole map and never
     * changes it in place, so a reader holding lockObject sees one complete set.
     */
    protected Map<String, PerfStatsNormalizedVmDataPoint> vmMap = new HashMap<>();

    /**
     * Keyed by a key built from a VM uuid and a disk uuid, and replaced as a whole in the same way
     * as vmMap.
     */
    protected Map<String, PerfStatsNormalizedVdDataPoint> vdMap = new HashMap<>();

    public static OldVmVdPerfStatsScanner getInstance() {
        return instance;
    }

    /**
     * Every construction runs init, including a subclass's, so each instance starts its own
     * start-up load and its own scan timer.
     */
    protected OldVmVdPerfStatsScanner() {

        init();
    }

    private void init() {
        isRunning.set(false);

        // The load runs on its own timer thread 100 ms after construction and apart from the scan
        // timer, so which one fills the maps first depends on the configured scan delay.
        Timer startupTaskTimer = new Timer("OldVmVdPerfStatsScanner-loadfromdb");
        startupTaskTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                PerformanceTimer vmTimer = new PerformanceTimer("LoadVmOldPerf");
                PerformanceTimer vdTimer = new PerformanceTimer("LoadVdOldPerf");

                try {
                    vmTimer.start();
                    final OldVmPerfStatContainer container = new GetOldVmPerfStats().execute();
                    // A null container or a null record list leaves vmMap as it was, which is
                    // empty at start-up.
                    if (container != null) {
                        final Collection<PerfStatsNormalizedVmDataPoint> records = container.getRecords();
                        if (records != null) {
                            // The map is filled locally and assigned in one step, so readers never
                            // see it half filled. If two records share a vcenter_uuid, the one
                            // read last wins.
                            final Map<String, PerfStatsNormalizedVmDataPoint> result = new HashMap<>();
                            for (PerfStatsNormalizedVmDataPoint dp : records) {
                                result.put(dp.vcenter_uuid, dp);
                            }

                            synchronized (lockObject) {
                                vmMap = result;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failure is logged at debug level only, and the disk load below still runs.
                    logger.debug("Failed to load old perf stat for VM from DB: " + ex.toString());
                } finally {
                    vmTimer.stop();
                    logger.info(vmTimer.toString());
                }

                logger.debug("found vm perf stats: " + vmMap.size());

                try {
                    vdTimer.start();

                    final OldVdPerfStatContainer container = new GetOldVdPerfStats().execute();
                    if (container != null) {
                        final Collection<PerfStatsNormalizedVdDataPoint> records = container.getRecords();
                        if (records != null) {
                            final Map<String, PerfStatsNormalizedVdDataPoint> result = new HashMap<>();
                            for (PerfStatsNormalizedVdDataPoint dp : records) {
                                // Keys are built with virtualDiskKey, so lookups through
                                // getVdOldPerfStat match only keys built the same way.
                                final String key = VirtualMachineUtil.virtualDiskKey(dp.vcenter_uuid, dp.vdisk_uuid);
                                result.put(key, dp);
                            }

                            synchronized (lockObject) {
                                vdMap = result;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.debug("Failed to load old perf stat for VD from DB: " + ex.toString());
                } finally {
                    vdTimer.stop();
                    logger.debug(vdTimer.toString());
                }

                logger.debug("found vm perf stats: " + vdMap.size());
            }
        }, 100);

        final long delay = Constants.getAsLong("warehouse.oldperformancescanner.delay.ms");
        final long interval = Constants.getAsLong("warehouse.oldperformancescanner.interval.ms");

        // Runs as a daemon thread, so this timer does not keep the JVM alive.
        backgroundTaskTimer = new Timer("VmVdOldPerfStatsScanner", true /* isDaemon */);
        // The delay and interval come from configuration in milliseconds. schedule with a period
        // is fixed-delay, so each run is timed from the actual start of the previous one.
        backgroundTaskTimer.schedule(new ScannerTask(), delay, interval);
        logger.info("VmVdOldPerfStatsScanner timer has started. Delay: " + delay + ", interval: " + interval);
    }

    /**
     * Returns the earliest sample within 7 days for each VM uuid. The bulk pass finds the newest
     * sample overall, then the oldest timestamp in the 7 days before it, then all samples at that
     * timestamp. VMs whose key is found among both the newest and the oldest samples are dropped
     * from hVmList and get their oldest sample in the result. Every other VM is queried on its own. Empty or
     * null input gives an empty map.
     */
    public Map<String, PerfStatsNormalizedVmDataPoint> checkVms(Collection<VirtualMachine> allVms) {
        final Map<String, PerfStatsNormalizedVmDataPoint> result = new HashMap<>();
        if (CollectionUtils.isEmpty(allVms)) {
            logger.debug("total old vm perf stats found: " + result.size());
            return result;
        }

        Map<String, VirtualMachine> hVmList = null;
        hVmList = new HashMap<String, VirtualMachine>(allVms == null ? 0 : allVms.size());
        if (allVms != null) {
            for (VirtualMachine vm : allVms) {
                // If two VMs share a uuid, the last one wins. Both hVmList and result are keyed by
                // this uuid.
                hVmList.put(vm.uuid(), vm);
            }
        }
        logger.debug("checkVms, total VM count: " + hVmList.size());

        // VMs with perf data are in 2 passes, 1) over the entire TIME
        // then 2) across a relatively small WINDOW
        //
        // The purpose is to ensure that the same VMs are included in each
        // case.

        {
            final PerformanceTimer bulkTimer = new PerformanceTimer("checkVms-bulkTimer");
            bulkTimer.start();

            try {
                // With DESCENDING order, no bounds, no uuid and this limit, the query asks for the
                // newest VM sample. A null timestamp from it skips the whole bulk pass and leaves
                // every VM to the per-VM queries.
                final int LIMIT = 1;
                final ArrayList<? extends PerfStatsNormalizedDataPoint> endList = new GetPerfStatsVm().vmPerfStats(
                        null, null, Ordering.DESCENDING, LIMIT, null);
                final Date endTimestamp = VirtualMachineUtil.extractTimestamp(endList);

                if (endTimestamp != null) {
                    // Finds the oldest sample in the seven days up to the newest one. For example,
                    // a newest sample at noon on day 30 searches from noon on day 23.
                    ArrayList<? extends PerfStatsNormalizedDataPoint> startList = new GetPerfStatsVm().vmPerfStats(
                            Util.addDays(endTimestamp, -7), endTimestamp, Ordering.ASCENDING, LIMIT, null);
                    final Date startTimestamp = VirtualMachineUtil.extractTimestamp(startList);

                    if (startTimestamp != null) {
                        // If startTimestamp is null, startList keeps the result of the one-row
                        // query above.
                        startList = new GetPerfStatsVm().vmPerfStats(startTimestamp, startTimestamp, Ordering.NONE, 0,
                                null);
                    }

                    final Map<String, PerfStatsNormalizedDataPoint> hStartDataPoints = new HashMap<String, PerfStatsNormalizedDataPoint>(
                            startList == null ? 0 : startList.size());
                    if (startList != null) {
                        for (PerfStatsNormalizedDataPoint dp : startList) {
                            if (dp != null) {
                                // Keyed by buildDataPointMapKey so that end samples can be looked
                                // up with the same key.
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hStartDataPoints.put(key, dp);
                            }
                        }
                    }

                    // remove VMs who have stats in both lists from further
                    // processing
                    if (endList != null && endList.size() > 0 && hStartDataPoints.size() > 0) {
                        // endList comes from the query with LIMIT, so this loop compares only the
                        // samples that query returned. On a match, the start sample, not the end
                        // sample, is stored for the VM.
                        for (PerfStatsNormalizedDataPoint dpEnd : endList) {
                            if (dpEnd != null) {
                                // Removal from hVmList and the result key use the VM uuid, while
                                // matching uses the data point key.
                                final String vCenterUuid = VirtualMachineUtil.getVCenterUuidFromDataPoint(dpEnd);
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dpEnd);
                                final PerfStatsNormalizedDataPoint dpStart = hStartDataPoints.get(key);
                                if (dpStart != null) {
                                    hVmList.remove(vCenterUuid);
                                    result.put(vCenterUuid, (PerfStatsNormalizedVmDataPoint) dpStart);
                                }
                            }
                        }
                    }
                }
            } catch (PersistenceException e) {
                // A persistence failure in the bulk pass goes through the throttler. Any VM not
                // yet removed then goes to the per-VM loop.
                LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
            }

            bulkTimer.stop();

            final PerformanceTimer individualVmUpdateTimer = new PerformanceTimer("checkVms-individualTimer");
            individualVmUpdateTimer.start();

            logger.debug("checkVms, remainig VM to be updated: " + hVmList.size());

            // The per-VM window starts seven days before now, not seven days before the newest
            // sample used above, and it has no upper bound.
            final Date daysAgo7 = Util.getTime7DaysAgo();
            for (VirtualMachine vm : hVmList.values()) {
                try {
                    // Asks for the oldest sample for this VM since that time. A VM with no sample
                    // is left out of the result rather than mapped to null.
                    final ArrayList<PerfStatsNormalizedVmDataPoint> tmp = new GetPerfStatsVm().vmPerfStats(daysAgo7,
                            null, Ordering.ASCENDING, 1, vm.uuid());

                    if (tmp != null && tmp.size() > 0) {
                        result.put(vm.uuid(), tmp.get(0));
                    }
                } catch (PersistenceException e) {
                    // A failure skips only this VM, and the loop goes on with the rest.
                    LogThrottler.logEveryTenMins(
                            Log.Message.UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION, e.toString());
                }
            }

            individualVmUpdateTimer.stop();
            logger.debug(bulkTimer.toString());
            logger.debug(individualVmUpdateTimer.toString());
        }

        logger.debug("total old vm perf stats found: " + result.size());
        return result;
    }

    /**
     * Unlike checkVms, the bulk pass here has no time window. It takes the oldest disk sample in
     * all stored data plus every sample sharing its timestamp, puts each into result under its
     * data point key, and removes that key from remainingHdMap. Disks still left are then queried
     * one by one. Null or empty input gives an empty map.
     */
    public Map<String, PerfStatsNormalizedVdDataPoint> checkVds(Collection<VirtualMachine> allVms) {
        final Map<String, PerfStatsNormalizedVdDataPoint> result = new HashMap<>();
        if (CollectionUtils.isEmpty(allVms)) {
            return result;
        }

        // A disk leaves this map in the bulk pass only if its key here equals buildDataPointMapKey
        // of its sample.
        final Map<String, VirtualDisk> remainingHdMap = VirtualMachineUtil.virtualDiskMap(allVms);
        logger.debug("checkVds, to process total disk: " + remainingHdMap.size());

        // Disks for VMs with perf data are in 2 passes, 1) over the entire TIME
        // then 2) for each disk from first pass that didn't have data.

        final PerformanceTimer bulkTimer = new PerformanceTimer("checkVds-bulkTimer");
        bulkTimer.start();

        try {
            ArrayList<PerfStatsNormalizedVdDataPoint> startList = new GetPerfStatsVd().vdPerfStats(null, null,
                    Ordering.ASCENDING, 1, null, null);
            final Date startTimestamp = VirtualMachineUtil.extractTimestamp(startList);

            if (startTimestamp == null) {
                // When there is no disk sample at all, the empty result is returned without
                // running the per-disk loop.
                return result;
            }

            startList = new GetPerfStatsVd().vdPerfStats(startTimestamp, startTimestamp, Ordering.NONE, 0, null, null);
            if (startList != null) {
                for (PerfStatsNormalizedVdDataPoint dp : startList) {
                    final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                    result.put(key, dp);
                    remainingHdMap.remove(key);
                }
            }
        } catch (Exception e) {
            // Any exception, not only a persistence one, ends the bulk pass. Samples already added
            // stay in result, and the disks not yet removed go to the per-disk loop.
            LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
        }

        bulkTimer.stop();

        final PerformanceTimer individualGetTimer = new PerformanceTimer("checkVds-individualTimer");
        individualGetTimer.start();
        logger.debug("checkVds, remaining disk to iterate: " + remainingHdMap.size());

        for (VirtualDisk vd : remainingHdMap.values()) {
            final VirtualMachine vm = vd.virtualMachine();
            // A disk without a parent VM, a VM uuid or a disk uuid cannot be queried, so it is
            // logged and skipped.
            if (vm == null) {
                Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM, vd.toString());
                continue;
            }

            final String vcenter_uuid = vm.uuid();
            if (vcenter_uuid == null) {
                Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID, vm.name());
                continue;
            }
            final String vdisk_uuid = vd.uuid();
            if (vdisk_uuid == null) {
                Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID_IN_VM, vm.name());
                continue;
            }

            try {
                // No time bounds are set, so this asks for the oldest sample this disk has stored.
                final ArrayList<PerfStatsNormalizedVdDataPoint> tmp = new GetPerfStatsVd().vdPerfStats(null, null,
                        Ordering.ASCENDING, 1, vcenter_uuid, vdisk_uuid);

                if (tmp != null && tmp.size() > 0) {
                    final PerfStatsNormalizedVdDataPoint dp = tmp.get(0);
                    final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                    result.put(key, dp);
                }
            } catch (PersistenceException e) {
                // Per-disk failures are logged without the throttler, once for each failing disk,
                // and the loop continues.
                Log.log(Log.Message.UI_GET_VDS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION, e.toString());
            }
        }

        individualGetTimer.stop();
        logger.debug(bulkTimer.toString());
        logger.debug(individualGetTimer.toString());

        logger.debug("total old vd perf stat found: " + result.size());
        return result;
    }

    /**
     * Returns null for an unknown uuid. The lock pairs with the map swaps in init and refresh.
     */
    public PerfStatsNormalizedVmDataPoint getVmOldPerfStat(String uuid) {
        synchronized (lockObject) {
            if (vmMap == null) {
                return null;
            }
            return vmMap.get(uuid);
        }
    }

    /**
     * The key must match the vdMap keys: virtualDiskKey after the start-up load, and
     * buildDataPointMapKey after a refresh.
     */
    public PerfStatsNormalizedVdDataPoint getVdOldPerfStat(String key) {
        synchronized (lockObject) {
            if (vdMap == null) {
                return null;
            }
            return vdMap.get(key);
        }
    }

    protected void refresh() {
        logger.debug("refresh() is started.");

        // Taken before the scans, so both saved sets carry the time the refresh started rather
        // than the time each save runs.
        Date now = Calendar.getInstance().getTime();
        // Both checks use this same collection, so the VM map and the disk map describe one
        // inventory snapshot.
        final Collection<VirtualMachine> allVms = getHypervisorMultiplexor().allVirtualMachines();

        final Map<String, PerfStatsNormalizedVmDataPoint> vmResult = checkVms(allVms);
        synchronized (lockObject) {
            // Each map is swapped in as soon as it is built, so between the two swaps readers see
            // the new VM map alongside the old disk map.
            vmMap = vmResult;
        }

        final Map<String, PerfStatsNormalizedVdDataPoint> vdResult = checkVds(allVms);
        synchronized (lockObject) {
            vdMap = vdResult;
        }

        final PerformanceTimer vmTimer = new PerformanceTimer("InsertOldVmTimer");
        vmTimer.start();
        try {
            // Save failures are only logged at debug level, and the in-memory maps keep their new
            // contents either way.
            new SetOldVmPerfStats(now.getTime(), vmMap.values()).execute();
        } catch (Exception ex) {
            logger.debug("Failed to insert old vd perf stats: " + ex.toString());
        } finally {
            vmTimer.stop();
            logger.debug(vmTimer.toString());
        }

        final PerformanceTimer vdTimer = new PerformanceTimer("InsertOldVdTimer");
        vdTimer.start();
        try {
            new SetOldVdPerfStats(now.getTime(), vdMap.values()).execute();
        } catch (Exception ex) {
            logger.debug("Failed to insert old vd perf stats: " + ex.toString());
        } finally {
            vdTimer.stop();
            logger.debug(vdTimer.toString());
        }

        logger.debug("refresh() is done.");
    }

    public void runNow() {
        // Runs refresh on the caller's thread without coordinating with the timer task, so both
        // can run at the same time.
        refresh();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        // refresh gets its VM list through this method, so a subclass that overrides it changes
        // which VMs are scanned.
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * task to be run in background
     */
    class ScannerTask extends TimerTask {

        /**
         * Runs on the scan timer's thread. A Timer runs its tasks one at a time, so timer-driven
         * refreshes never overlap each other.
         */
        @Override
        public void run() {
            logger.info("ScannerTask is started.");
            refresh();
            logger.info("ScannerTask is done");
        }
    }
}
