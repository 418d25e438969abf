/*
 * Fills the VM and virtual-disk performance tables with generated rows for every VM the hypervisor
 * multiplexor reports that has at least one disk. It maps each VM uuid to its disk uuids, builds
 * one reusable data point per VM and one per VM-disk pair, then loops over past timestamps,
 * refilling every point with fake values and batch-inserting both lists once per timestamp.
 */
package com.pelvemex.debug;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains all the utility methods to help with Admin operations
 *
 */
public class AdminUtil {

    protected static Logger logger = Logger.getLogger("collector");
    /**
     * Prepended to every debug line so this operation's progress can be picked out of the shared
     * collector log.
     */
    private static String LOG_PREFIX = "ADMIN OPERATION - ";

    /**
     * Fills the stats table
     *
     * @throws PelvemexException if we have an exception
     */
    public static void fillStatsTables() throws PelvemexException {
        HypervisorMultiplexorManager multiplexor = HypervisorMultiplexor.getInstance();
        if (!multiplexor.ready()) {
            // Nothing is built or inserted when the multiplexor is not ready.
            throw new PelvemexAdminOperationException("HypervisorMultiplexor is not ready. Please check the connection to each hypervisors.");
        }

        Collection<VirtualMachine> allVms = multiplexor.allVirtualMachines();
        logger.debug(LOG_PREFIX + "Num of VMs - " + allVms.size());

        // ArrayListMultimap keeps one entry per VM-disk pair, so the size logged below counts
        // disks across all VMs, and a VM with no disks never becomes a key.
        Multimap<String, String> vmvdInstanceUuidMap = ArrayListMultimap.<String, String> create();

        for (VirtualMachine vm : allVms) {
            String vmInstanceUuid = vm.uuid();
            Collection<VirtualDisk> disks = vm.disks();

            for (VirtualDisk disk : disks) {
                String diskInstanceUuid = disk.uuid();
                vmvdInstanceUuidMap.put(vmInstanceUuid, diskInstanceUuid);
            }
        }

        logger.debug(LOG_PREFIX + "Num of vDisks - " + vmvdInstanceUuidMap.size());

        List<BatchInsertableDataPoint> vmDPs = Lists.newArrayList();
        List<BatchInsertableDataPoint> vdDPs = Lists.newArrayList();

        // Iterating keySet means VMs without disks get no VM data point either.
        for (String vmInstanceUuid : vmvdInstanceUuidMap.keySet()) {
            PerfStatsNormalizedVmDataPoint vmdp = new PerfStatsNormalizedVmDataPoint();
            vmdp.vcenter_uuid = vmInstanceUuid;
            vmDPs.add(vmdp);

            Collection<String> vdInstanceUuids = vmvdInstanceUuidMap.get(vmInstanceUuid);
            for (String vdInstanceUuid : vdInstanceUuids) {
                PerfStatsNormalizedVdDataPoint vddp = new PerfStatsNormalizedVdDataPoint();
                vddp.vcenter_uuid = vmInstanceUuid;
                vddp.vdisk_uuid = vdInstanceUuid;
                vdDPs.add(vddp);
            }
        }

        logger.debug(LOG_PREFIX + "Start fake data points insertion");

        // Timestamps step backward from this start: batch i uses start minus i times ten minutes,
        // so 1008 batches cover i = 0 to 1007 and reach 10,070 minutes back.
        Date startDate = Util.getMinutesAfterTheHour(7);
        long batches = 1008L;
        logger.debug(LOG_PREFIX + "Total batches to insert - " + batches);

        for (long i = 0; i < batches; i++) {
            // i is a long, so the millisecond product is computed in long arithmetic; for i = 1007
            // it is 604,200,000 ms.
            Date sample_ts = new Date(startDate.getTime() - i * 10 /* MINUTES in ms */* 60 * 1000);

            // The same point objects are overwritten on every batch; the casts hold because only
            // these concrete types were added to each list.
            for (BatchInsertableDataPoint vmDP : vmDPs) {
                ((PerfStatsNormalizedVmDataPoint) vmDP).sample_ts = sample_ts;
                ((PerfStatsNormalizedVmDataPoint) vmDP).fillInFakeData(sample_ts, ((PerfStatsNormalizedVmDataPoint) vmDP).vcenter_uuid);
            }

            for (BatchInsertableDataPoint vdDP : vdDPs) {
                ((PerfStatsNormalizedVdDataPoint) vdDP).sample_ts = sample_ts;
                ((PerfStatsNormalizedVdDataPoint) vdDP).fillInFakeData(sample_ts, ((PerfStatsNormalizedVdDataPoint) vdDP).vcenter_uuid,
                        ((PerfStatsNormalizedVdDataPoint) vdDP).vdisk_uuid);
            }

            DatabaseTransaction.doBatchInsert(vmDPs, "vm_perf_stats", false, Log.Message.STATS_INSERT_VM_DATAPOINT_FAILED);
            DatabaseTransaction.doBatchInsert(vdDPs, "vd_perf_stats", false, Log.Message.STATS_INSERT_VD_DATAPOINT_FAILED);
            // i is zero-based, so the last progress line reads 1007/1008.
            logger.debug(LOG_PREFIX + "Finished " + i + "/" + batches);
        }

        logger.debug(LOG_PREFIX + "DONE");
    }
}
