/*
 * Keeps the pinning state of virtual machines and their virtual disks in step between the
 * collector's in-memory objects and the database. A lazily created singleton Impl does every write
 * through SetPinned under one class-wide lock, so batched refresh writes and single VM or disk
 * updates never interleave. refresh writes all machines in batches and then purges stored pinning
 * rows outside a time window. updateVirtualMachinesFromDb reads every stored VM and disk state and
 * sets it on each object, with NotPinned as the default for entries that are absent.
 */
package com.pelvemex.pindb;

import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.db.transactions.PurgePerfStats;
import com.pelvemex.db.transactions.SetPinned;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachineUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PinDb {

    // Defaults to seven days
    public static final long PINNING_CONFIG_RETENTION_IN_MS = Constants.getAsLong("com.pelvemex.pindb.pinning.config.retention.in.ms", 604800000L);

    public static enum PinnedState {
        Pinned, NotPinned, PartiallyPinned
    }

    /**
     * Maps a stored integer to its enum value. Any other integer throws IllegalArgumentException,
     * which aborts updateVirtualMachinesFromDb partway through the machine loop.
     */
    public static PinnedState stateFromInt(int v) {
        switch (v) {
        case Util.PERF_ALLOCATION_TYPE_UNPINNED:
            return PinnedState.NotPinned;
        case Util.PERF_ALLOCATION_TYPE_PINNED:
            return PinnedState.Pinned;
        case Util.PERF_ALLOCATION_TYPE_PARTIALLY_PINNED:
            return PinnedState.PartiallyPinned;
        default:
            throw new IllegalArgumentException("invalid pinned int " + new Integer(v).toString());
        }
    }

    public interface Iface {
        void refresh(Collection<CollectorVirtualMachine> virtualMachines, Date collectionTime) throws PersistenceException;

        Map<String, Integer> updateVirtualMachinesFromDb(Collection<CollectorVirtualMachine> virtualMachines) throws PersistenceException;

        void pinnedVm(String vmUuid, Collection<String> vdUuids, int newState) throws PersistenceException;

        void pinnedVd(String vdUuidTarget, String vmUuid, Collection<String> vdUuids, int newState) throws PersistenceException;
    }

    private static Iface instance_;

    /**
     * Synchronized so that concurrent first callers share a single Impl.
     */
    public static synchronized Iface instance() {
        if (instance_ == null) {
            instance_ = new Impl(Logger.getLogger("collector"));
        }
        return instance_;
    }

    static class Impl implements Iface {
        /**
         * Static, so the lock is shared across Impl instances rather than held per object.
         */
        private static Object lock = new Object();
        private Logger logger;

        Impl(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void refresh(Collection<CollectorVirtualMachine> virtualMachines, Date collectionTime) throws PersistenceException {
            try {
                // Read on every call, so a changed setting applies at the next refresh. The loop
                // below ends when nextBatch returns null.
                final int batchSize = Constants.getAsInt("database.pindb.batchsize", 50);
                List<CollectorVirtualMachine> batchList = null;

                BatchedCollection<CollectorVirtualMachine> batch = new BatchedCollection<CollectorVirtualMachine>(virtualMachines, batchSize);

                for (batchList = batch.nextBatch(); batchList != null; batchList = batch.nextBatch()) {
                    // The lock is taken per batch, not across the whole loop, so pinnedVm and
                    // pinnedVd calls can run between batches.
                    synchronized (lock) {
                        new SetPinned().updateAll(collectionTime, batchList);
                    }
                }
                logger.trace("CollectorTiming: new SetPinned().updateAll");
            } catch (PersistenceException ex) {
                // A failed write is only logged, throttled to once every ten minutes, and the
                // purge step below still runs. Because both steps catch PersistenceException,
                // refresh never actually throws it.
                LogThrottler.logEveryTenMins(Log.Message.STATS_DB_FAILED, "SetPinned", ex.toString());
            }

            try {
                // An empty collection skips the purge entirely.
                if (virtualMachines.size() > 0) {
                    long millisecondsOld = PINNING_CONFIG_RETENTION_IN_MS;
                    // The lower bound comes from the collection time. For example, with the
                    // default retention a collection at time T gives T minus 604800000 ms.
                    Date purgeBefore = new Date(collectionTime.getTime() - millisecondsOld);
                    // One minute into the future
                    Date purgeAfter = new Date(new Date().getTime() + 60000L);
                    new PurgePerfStats().purgePinningState(purgeBefore, purgeAfter);
                }
                logger.trace("CollectorTiming: new PurgePerfStats().purgePinningState");
            } catch (PersistenceException ex) {
                // Unlike the write failure above, this is logged on every occurrence without
                // throttling.
                Log.log(Log.Message.STATS_DB_FAILED, "PurgePerfStats", ex.toString());
            }

        }

        /*
         * Update the state of each vm and vdisk from the database
         */
        @Override
        public Map<String, Integer> updateVirtualMachinesFromDb(Collection<CollectorVirtualMachine> virtualMachines) throws PersistenceException {
            // Both maps are loaded in full up front, so each VM and disk costs a map lookup rather
            // than a query.
            HashMap<String, Integer> vmPinned = new GetPinned().pinnedVm(null);
            HashMap<String, Integer> vdPinned = new GetPinned().pinnedVd(null, null);

            for (CollectorVirtualMachine vm : virtualMachines) {
                Integer pinned = vmPinned.get(vm.vm().uuid());
                if (pinned == null) {
                    this.logger.trace("Vm not found in pinning db: " + vm.vm().uuid());
                    vm.pinned(PinnedState.NotPinned);
                } else {
                    vm.pinned(stateFromInt(pinned));
                }

                for (CollectorVirtualMachine.Disk d : vm.disksAndSwap()) {
                    // Disk entries are looked up by the key combining the VM uuid and the disk
                    // uuid. Swap disks are included through disksAndSwap.
                    Integer dpinned = vdPinned.get(VirtualMachineUtil.virtualDiskKey(vm.vm().uuid(), d.disk().uuid()));
                    if (dpinned == null) {
                        this.logger.trace("Vdisk not found in pinning db: " + vm.vm().uuid() + "/" + d.disk().uuid());
                        d.pinned(PinnedState.NotPinned);
                    } else {
                        d.pinned(stateFromInt(dpinned));
                    }
                }
            }

            // Returns only the disk map, keyed as in the lookup above. The VM map is not returned.
            return vdPinned;
        }

        @Override
        public void pinnedVm(String vmUuid, Collection<String> vdUuids, int newState) throws PersistenceException {
            // Uses the same lock as the batched writes in refresh.
            synchronized (lock) {
                new SetPinned().pinnedVm(vmUuid, vdUuids, newState);
            }
        }

        @Override
        public void pinnedVd(String vdUuidTarget, String vmUuid, Collection<String> vdUuids, int newState) throws PersistenceException {
            // Uses the same lock as the batched writes in refresh.
            synchronized (lock) {
                new SetPinned().pinnedVd(vdUuidTarget, vmUuid, vdUuids, newState);
            }
        }
    }
}
