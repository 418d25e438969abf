/*
 * Keeps the warehouse caches of VMs and virtual disks current by building API domain objects from
 * the hypervisor inventory, stored perf-stat data points and deleted-VM records. A single eager
 * instance subscribes at construction to lifecycle and VM events. onServerStart launches two
 * low-priority daemon threads that block on the change monitors' lock objects and, when woken,
 * rebuild either the VM cache alone or the VM and disk caches together. Full rebuilds of both go
 * through updateCacheVmVds, which runs the VM and disk builders on two threads joined by a latch,
 * while refreshVm rebuilds only the named VMs and hands them to incremental cache updates. Both
 * builders track set-wide maxima so that each stat records its gap from the largest usage and
 * latency in its set.
 */
package com.pelvemex.warehouse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.broker.impl.v110.ChangeMonitor;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineApiAdapter;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.OldVmVdPerfStatsScanner;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetChangeRateHistoryForVm;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VmPerfStats;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.syncvm.SyncVmCompletedEventData;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.vd.VdWarehouseImpl;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.joda.time.DateTime;

/**
 * Acts both as a management service with start and stop hooks and as an event subscriber. Events
 * can arrive as soon as the constructor has subscribed, before onServerStart has run. The
 * HIGH_FREQUENCY handler checks serviceRunning itself, and the two builders return empty results
 * until the flag is set.
 */
public class WarehouseManagerService implements ManagementService, EventSubscriber {

    public static final String SERVICE_NAME = "WarehouseService";

    /**
     * Every message in this class, including those sent through the log helper, goes to the
     * "persist" logger category.
     */
    protected static Logger logger = Logger.getLogger("persist");

    /**
     * Set to true only at the end of a successful onServerStart, after both updater threads are
     * running, and set back to false by onServerStop. It gates refreshWarehouse, the
     * high-frequency handler and both builders.
     */
    protected AtomicBoolean serviceRunning = new AtomicBoolean();

    /**
     * Static and shared by every instance. They are created by the static block and recreated by
     * onServerStart when null. onServerStop sets them to null. The updater threads read these
     * fields again on every loop pass.
     */
    protected static ChangeMonitor vmChangeMonitor;
    protected static ChangeMonitor vmVdChangeMonitor;
    /**
     * Incremented by the matching change monitor on each delivered event and reset to zero at the
     * end of each update pass. They only feed log messages, which show how many events one pass
     * absorbed.
     */
    private static AtomicInteger vmEventCount = new AtomicInteger(0);
    private static AtomicInteger vmVdEventCount = new AtomicInteger(0);
    /**
     * Passed as the interval argument, in milliseconds (30 s), to perf.vmPerfStats in
     * waitForThinProvisionedType.
     */
    private static final long PERF_STATS_MIN_INTERVAL = 30000L;
    /**
     * Upper bound on the sleep-and-retry rounds in waitForThinProvisionedType.
     */
    private static final int PERF_STATS_MAXIMUM_ATTEMPTS = 3;
    /**
     * Used by findDeletedVm: five queries with a 2 s sleep after each of the first four, so at
     * most about 8 s of waiting per VM.
     */
    private static final int DELETED_VM_RECORD_MAXIMUM_ATTEMPTS = 5;

    /**
     * Static initializers run in textual order, so this instance is built, and its constructor
     * subscribes, before the static block below creates the monitors. The constructor does not
     * touch the monitors, so this order is harmless.
     */
    private static WarehouseManagerService inst = new WarehouseManagerService();

    static {
        // If either constructor throws, the field it was meant to set stays null. If only the
        // second one fails, the first monitor is already set. onServerStart later retries
        // whichever field is still null.
        try {
            vmChangeMonitor = new VmChangeMonitor();
            vmVdChangeMonitor = new VmVdChangeMonitor();
        } catch (ChangeMonitor.FailedToSetupLongPollException e) {
            logger.error("Failed to set up warehouse change monitors: " + Log.backtrace(e));
        }
    }

    /**
     * Subscribes this object to the event types that accept dispatches on, with a null handback
     * that accept ignores.
     */
    protected WarehouseManagerService() {
        // subscribe to events
        final EventSelector filter = new EventSelector();

        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED);
        filter.select(EventType.SYNCVM_WF_COMPLETED);
        filter.select(EventType.VM_STATE_CHANGED);
        filter.select(EventType.REFRESH_VM);
        filter.select(EventType.REFRESH_VM);
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * Returns the eager instance created at class load. Every call returns the same object.
     */
    public static WarehouseManagerService getInstance() {
        return inst;
    }

    /**
     * Writes at debug level with a fixed "Warehouse - " prefix. The static monitor classes and the
     * updater threads use it.
     */
    protected static void log(final String message) {
        logger.debug("Warehouse - " + message);
    }

    /**
     * Returns at once if the service is already running. The monitors must exist before the
     * threads start, because each thread dereferences its monitor as soon as it runs. The running
     * flag is set only after both threads start. If an exception occurs before that point, the
     * service stays stopped and a later HA_BECOME_PRIMARY event can try again. Any exception is
     * logged as STATS_COLLECTOR_FAILED and is not rethrown.
     */
    @Override
    public void onServerStart() {
        try {
            if (isServiceRunning()) {
                logger.debug("start(): WarehouseManager already running");
                return;
            }
            logger.debug("start(): Starting WarehouseManager");
            if (vmChangeMonitor == null) {
                vmChangeMonitor = new VmChangeMonitor();
            }
            if (vmVdChangeMonitor == null) {
                vmVdChangeMonitor = new VmVdChangeMonitor();
            }
            new SloppyVmIncrementalUpdater().start();
            new SloppyIncrementalUpdater().start();
            serviceRunning.set(true);
            logger.debug("start(): Started WarehouseManager");
            getOldVmVdPerfStatsScanner();

        } catch (Exception e) {
            Log.log(Log.Message.STATS_COLLECTOR_FAILED, e.getMessage());
        }
    }

    /**
     * Clears both monitor fields before checking the running flag, so they are cleared even when
     * the service is already stopped. The next onServerStart recreates them. Only the running flag
     * and log messages change after that point.
     */
    @Override
    public void onServerStop() {

        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        vmChangeMonitor = null;
        vmVdChangeMonitor = null;

        if (!isServiceRunning()) {
            logger.debug("stop(): WarehouseManager already stopped");
            return;
        }

        serviceRunning.set(false);
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);

    }

    /**
     * A daemon thread, so it does not keep the JVM alive, running at minimum priority. Each pass
     * rebuilds both caches through updateCacheVmVds. It reacts only to a notify that arrives while
     * it is inside wait, because in Java a notify with no waiting thread is lost. Events during a
     * pass therefore raise the counter, which is then reset, but do not start another pass.
     */
    private class SloppyIncrementalUpdater extends Thread {
        public SloppyIncrementalUpdater() {
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (true) {
                // The monitor is read again on every pass, so the thread follows a monitor that
                // onServerStart has recreated.
                Object monitor = vmVdChangeMonitor.getMonitor();
                synchronized (monitor) {
                    try {
                        // wait must run while holding the lock of the same object, otherwise Java
                        // throws IllegalMonitorStateException. An interrupt or a spurious wakeup
                        // also leads to a full pass, since the exception is swallowed.
                        monitor.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                log("SloppyIncrementalUpdater starting (vmVdEventCount = " + vmVdEventCount.get() + ")...");
                long startAt = System.currentTimeMillis();
                try {
                    // Exceptions are caught here so that a failed pass does not end the loop and
                    // the thread keeps serving later events.
                    updateCacheVmVds();
                } catch (Exception e) {
                    log("SloppyIncrementalUpdater failed due to " + Log.backtrace(e));
                } finally {
                    log("SloppyIncrementalUpdater finished in " + (System.currentTimeMillis() - startAt) + " ms");
                    // The reset runs in finally, so it also clears any events counted while the
                    // pass was running.
                    vmVdEventCount.set(0);
                }
            }
        }
    }

    /**
     * The VM-only counterpart of the thread above. It is woken through VmChangeMonitor and runs
     * updateCachedVms directly on this thread, without a latch, so the disk cache is left as it
     * is.
     */
    private class SloppyVmIncrementalUpdater extends Thread {
        public SloppyVmIncrementalUpdater() {
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (true) {
                Object monitor = vmChangeMonitor.getMonitor();
                synchronized (monitor) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                // Both threads log under the same label, so the counter name in the message tells
                // them apart.
                log("SloppyIncrementalUpdater starting (vmEventCount = " + vmEventCount.get() + ")...");
                long startAt = System.currentTimeMillis();
                try {
                    updateCachedVms();
                } catch (Exception e) {
                    log("SloppyIncrementalUpdater failed due to " + Log.backtrace(e));
                } finally {
                    log("SloppyIncrementalUpdater finished in " + (System.currentTimeMillis() - startAt) + " ms");
                    vmEventCount.set(0);
                }
            }
        }
    }

    /**
     * Wakes the thread that rebuilds both caches on VM cache refreshes that found a change, on
     * collector completion and on hypervisor removal. isRelevantEvent accepts every delivered
     * event.
     */
    private static class VmVdChangeMonitor extends ChangeMonitor {

        protected VmVdChangeMonitor() throws ChangeMonitor.FailedToSetupLongPollException {
            super();
        }

        @Override
        protected boolean setup() {
            // The monitor itself is the subscriber, with a null handback. Returning true signals
            // to ChangeMonitor that setup succeeded.
            final EventSelector filter = new EventSelector();
            filter.select(EventType.VM_CACHE_REFRESHED_GOT_CHANGE);
            filter.select(EventType.COLLECTOR_FINISHED);
            filter.select(EventType.HYPERVISOR_REMOVED);
            EventService.getInstance().subscribe(this, filter, null);
            return true;
        }

        @Override
        protected boolean isRelevantEvent(final Event event, final Object handback) {
            // The counter is incremented inside the log argument. Java evaluates arguments before
            // the call, so the count rises even when debug logging is off.
            log(getClass().getSimpleName() + " awaken by " + event.getType().name() + "(vmVdEventCount = "
                    + vmVdEventCount.addAndGet(1) + ")");
            return true;
        }
    }

    /**
     * Wakes the VM-only thread on snapshot inventory refreshes and on changes to the replication
     * configuration. Every delivered event is counted and treated as relevant.
     */
    private static class VmChangeMonitor extends ChangeMonitor {

        protected VmChangeMonitor() throws ChangeMonitor.FailedToSetupLongPollException {
            super();
        }

        @Override
        protected boolean setup() {
            final EventSelector filter = new EventSelector();
            filter.select(EventType.SNAPSHOT_INVENTORY_REFRESHED);
            filter.select(EventType.SYSTEM_REPLICATION_CONFIG_MODIFIED);
            EventService.getInstance().subscribe(this, filter, null);
            return true;
        }

        @Override
        protected boolean isRelevantEvent(final Event event, final Object handback) {
            // As in the other monitor, the increment happens while the message argument is built,
            // whatever the log level is.
            log(getClass().getSimpleName() + " awaken by " + event.getType().name() + "(vmEventCount = "
                    + vmEventCount.addAndGet(1) + ")");
            return true;
        }
    }

    /**
     * A synchronous full refresh that returns quietly when the service is not running. The order
     * matters: the hypervisor, replication and recovery state are refreshed first, so the cache
     * rebuild that follows reads their fresh state. Exceptions from the first three phases
     * propagate to the caller. updateCacheVmVds catches failures inside its own tasks.
     */
    public void refreshWarehouse() throws Exception {

        if (!isServiceRunning()) {
            logger.debug("WarehouseManagerService is not ready, skip refreshWarehouse.");
            return;
        }

        // Each nextPhase call starts a named phase on this timer, and done closes the last one.
        // The timings go to this class's logger.
        PhaseTimer timer = new PhaseTimer(logger, "refreshWarehouse");

        // Ensure the hypervisor manager cache is up to date before refreshing
        // VM cache
        timer.nextPhase("refresh hypervisor managers");
        getHypervisorMultiplexor().refresh();

        timer.nextPhase("refresh repl manager");
        ReplManager.getInstance().refresh();

        timer.nextPhase("refresh recovery manager");
        RecoveryManagerImpl.getInstance().updateVmMembershipSynchronously();

        timer.nextPhase("update cache vms and vds");
        updateCacheVmVds();
        timer.done();
    }

    /**
     * Replaces the whole VM cache with one map keyed by pelvemex uuid. While the service is not
     * running, findLiveSyntheticVMsInternal returns an empty map, so the cache then receives only
     * the deleted VMs.
     */
    protected void updateCachedVms() throws Exception {
        final Map<String, VirtualMachine> pelvemexUuidVmMap = new HashMap<>();

        // Deleted VMs go in first. The live VMs put in afterwards replace any deleted entry with
        // the same pelvemex uuid, so a VM that is live again shows as live.
        final Map<String, VirtualMachine> deletedVms = findDeletedVms();
        if (deletedVms != null && !deletedVms.isEmpty()) {
            pelvemexUuidVmMap.putAll(deletedVms);
        }

        // The inventory of VMs across every hypervisor known to the multiplexor, which the live
        // builder takes as input.
        final Collection<com.pelvemex.vm.VirtualMachine> allVms = getHypervisorMultiplexor().allVirtualMachines();

        final Map<String, VirtualMachine> liveSyntheticVms = findLiveSyntheticVMsInternal(allVms);
        if (liveSyntheticVms != null && !liveSyntheticVms.isEmpty()) {
            pelvemexUuidVmMap.putAll(liveSyntheticVms);
        }

        new VmWarehouseImpl().updateCache(pelvemexUuidVmMap);
    }

    /**
     * Rebuilds the whole disk cache from findVdsInternal. Disks whose generated key is null are
     * left out. When two disks give the same key, the later one in the list replaces the earlier.
     */
    protected void updateCachedVds() throws Exception {
        // Disks are gathered from the VMs of all hypervisors.
        final Collection<com.pelvemex.vm.VirtualMachine> allVms = getHypervisorMultiplexor().allVirtualMachines();

        final List<VirtualDisk> allDisks = findVdsInternal(allVms);
        final Map<String, VirtualDisk> allDisksMap = new HashMap<>();

        for (final VirtualDisk vd : allDisks) {
            final String vDiskKey = new VdWarehouseImpl().generateVDiskKey(vd);
            if (vDiskKey != null) {
                allDisksMap.put(vDiskKey, vd);
            }
        }
        new VdWarehouseImpl().updateCache(allDisksMap);
    }

    /**
     * Adds 120000 ms to the given time. For example, a run due at minute 10 gives a start at
     * minute 12.
     */
    protected Date getSliceTimerStartTime(final Date nextRun10thMinute) {
        // shift the next run by 2 minutes
        return new Date(nextRun10thMinute.getTime() + 2 * 60 * 1000);
    }

    /**
     * Called with a pelvemex uuid from addVmDeletedRecordsIfRequired. It returns the deleted VM
     * built from the first record found, or null. A null result comes after five empty queries, or
     * after a PersistenceException, which leaves records empty. An interrupted sleep is logged and
     * the retry loop goes on. Failed snapshot or pinned lookups leave null maps, which are passed
     * on to toVirtualMachines.
     */
    protected VirtualMachine findDeletedVm(final String vmId) {
        List<DeletedVmRecord> records = Lists.newArrayList();
        try {
            // The deletedVmRecord may only show up in the db a few seconds
            // later, so retry up to DELETED_VM_RECORD_MAXIMUM_ATTEMPTS times,
            // sleeping 2 seconds between attempts.
            int attempt = 1;
            while (true) {
                // The one-argument GetDeletedVms asks for the records of this one VM.
                // findDeletedVms uses the two-null form for all records.
                List<DeletedVmRecord> result = new GetDeletedVms(vmId).execute();
                if (result.isEmpty()) {
                    if (attempt < DELETED_VM_RECORD_MAXIMUM_ATTEMPTS) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            logger.error(Log.backtrace(e));
                        }
                        attempt++;
                        continue;
                    }
                    logger.error("After " + DELETED_VM_RECORD_MAXIMUM_ATTEMPTS
                            + " attempts, no deletedVmRecords found for vmId: " + vmId);
                    return null;
                }
                // Only the first row is kept, so toVirtualMachines has just one record to collapse
                // for this VM.
                records.add(result.get(0));
                break;
            }
        } catch (final PersistenceException ex) {
            logger.error("Failed to GetDeletedVms(), reason: " + ex.toString());
        }
        logger.debug("Deleted VM records found: " + records.size());
        Map<String, List<SnapshotJob>> snapshotJobs = null;
        try {
            snapshotJobs = getSnapshotManager().getAllJobsAsMap();
        } catch (Exception ex) {
            logger.error("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
        }
        Map<String, Integer> pinnedVmMap = null;
        try {
            pinnedVmMap = new GetPinned().pinnedVm(vmId);
        } catch (PersistenceException e) {
            Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, e.toString());
        }
        // A null service-group collection is replaced with an empty list, so the adapter always
        // receives a collection.
        Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
        if (serviceGroups == null) {
            serviceGroups = new ArrayList<>();
        }
        Map<String, VirtualMachine> vmMap = toVirtualMachines(records, snapshotJobs, pinnedVmMap, serviceGroups);
        // An empty map, from no records, becomes null. Otherwise the single built VM is returned.
        return vmMap.isEmpty() ? null : vmMap.values().iterator().next();
    }

    /**
     * Builds deleted VMs from every deleted-VM record. Unlike findDeletedVm, it does not retry and
     * logs failures at debug level. A database failure leaves records as the empty list it started
     * as, so the result is then an empty map.
     */
    protected Map<String, VirtualMachine> findDeletedVms() {
        List<DeletedVmRecord> records = new ArrayList<>();
        try {
            records = new GetDeletedVms(null, null).execute();
        } catch (final PersistenceException ex) {
            logger.debug("Failed to GetDeletedVms(), reason: " + ex.toString());
        }

        logger.debug("Deleted VM records found: " + records.size());

        Map<String, List<SnapshotJob>> snapshotJobs = null;
        try {
            snapshotJobs = getSnapshotManager().getAllJobsAsMap();
        } catch (Exception ex) {
            logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
        }
        Map<String, Integer> pinnedVmMap = null;
        try {
            pinnedVmMap = new GetPinned().pinnedVm(null);
        } catch (PersistenceException e) {
            Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, e.toString());
        }
        Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
        if (serviceGroups == null) {
            serviceGroups = new ArrayList<>();
        }
        return toVirtualMachines(records, snapshotJobs, pinnedVmMap, serviceGroups);
    }

    /**
     * For the same VM, the most recent record is used: a record is skipped if a VM with the same pelvemex uuid was
     * already built from a record that is at least as recent.
     */
    private Map<String, VirtualMachine> toVirtualMachines(List<DeletedVmRecord> records,
            Map<String, List<SnapshotJob>> snapshotJobs, Map<String, Integer> pinnedVmMap,
            Collection<ServiceGroup> serviceGroups) {
        // Records are collapsed per pelvemex uuid so that the newest timestamp wins. A record whose
        // timestamp is equal to or older than the one already kept is skipped, so on a tie the
        // earlier record in the list stays. For example, records for one VM at 100, 200 and 150 ms
        // keep the 200 ms one. A VM with no last-updated time compares as 0.
        Map<String, VirtualMachine> vmMap = new HashMap<>();
        for (final DeletedVmRecord record : records) {
            final VirtualMachine foundVm = vmMap.get(record.getPelvemexUuid());
            if (foundVm != null) {
                if (record.getTimestampInMs() <= (foundVm.getLastUpdatedTime() != null ? foundVm.getLastUpdatedTime()
                        .getMillis() : 0)) {
                    continue;
                }
            }
            // Deleted VMs get a Uuid without an entity type code, while the live builder passes
            // VIRTUAL_MACHINE.
            final VirtualMachine vm = new VirtualMachine(new Uuid(record.getPelvemexUuid()));
            vm.setIsLive(false);
            vm.setIsDeleted(true);
            vm.setTimeDeleted(new Date(record.getTimestampInMs()));
            // The vCenter uuid of the record becomes the VM's single instance uuid. The record
            // also supplies the VM's name.
            vm.getVmware().setInstanceUuids(Collections.singletonList(record.getVcenterUuid()));
            vm.getVmware().setName(record.getName());
            // The adapter receives the shared lookups (snapshot jobs, pinned VMs, service groups)
            // together with the replication, RPO snapshot and QoS singletons, and fills the
            // deleted VM from them.
            VirtualMachineApiAdapter.adaptDeletedVm(record.getPelvemexUuid(), record.getVcenterUuid(), vm, snapshotJobs,
                    pinnedVmMap, SnapshotInventoryImpl.getInstance(), ReplManager.getInstance(), serviceGroups,
                    RPOSnapshotManagerImpl.getInstance(), QoSManagerImpl.getInstance());
            vm.setLastUpdatedTime(new DateTime(record.getTimestampInMs()));
            vmMap.put(record.getPelvemexUuid(), vm);
        }
        return vmMap;
    }

    /**
     * Builds live VMs in two phases. A bulk phase pairs the newest stored VM data points with the
     * oldest ones inside the seven days before, and adapts each VM found in both. Each VM still
     * unmatched is then adapted on its own, with its end point and an older point from the
     * scanner. Running maxima from both phases then set each VM's difference from the largest
     * values, and change rates are filled in.
     */
    public Map<String, VirtualMachine> findLiveSyntheticVMsInternal(final Collection<com.pelvemex.vm.VirtualMachine> allVms) {
        long globalMaxOffset = 0;
        long globalMinOffset = 0;
        final Map<String, VirtualMachine> vmMap = new HashMap<>();

        // Returns an empty map, without any queries, until onServerStart has set the running flag.
        if (!isServiceRunning()) {
            logger.debug("WarehouseManagerService not running yet, returning empty map in findLiveSyntheticVMsInternal");
            return vmMap;
        }

        // A null or empty input returns an empty map without touching the database. The result is
        // keyed by pelvemex uuid, while hVmList is keyed by vm.uuid().
        if (!CollectionUtils.isEmpty(allVms)) {
            double maxSpaceUsageSoFar = 0;
            double maxSpaceUsageSoFarPhysical = 0;
            double maxLatencySoFar = 0;
            List<String> vmUuids = new ArrayList<>();
            String vmId = null;
            Map<String, com.pelvemex.vm.VirtualMachine> hVmList = null;
            // hVmList is also the work list. The bulk phase removes each VM it adapts, so only
            // unmatched VMs reach the individual loop. Two inputs with the same uuid() keep the
            // later one.
            hVmList = new HashMap<>(allVms == null ? 0 : allVms.size());
            if (allVms != null) {
                for (final com.pelvemex.vm.VirtualMachine vm : allVms) {
                    hVmList.put(vm.uuid(), vm);
                }
            }

            // Each lookup below fails on its own. A failed pinned or snapshot lookup leaves null,
            // which is passed to the adapter, and a null service-group result becomes an empty
            // list.
            Map<String, Integer> pinnedVmMap = null;
            try {
                pinnedVmMap = new GetPinned().pinnedVm(null);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, e.toString());
            }

            // Get the active Service Groups
            Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
            if (serviceGroups == null) {
                serviceGroups = new ArrayList<>();
            }

            Map<String, List<SnapshotJob>> snapshotJobs = null;
            try {
                snapshotJobs = getSnapshotManager().getAllJobsAsMap();
            } catch (Exception ex) {
                logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
            }

            logger.debug("findLiveSyntheticVMsInternal, total VM count: " + hVmList.size());

            PerformanceTimer bulkTimer = new PerformanceTimer("findLiveSyntheticVMsInternal-bulkTimer");
            bulkTimer.start();

            RPOSnapshotManager rpoSnapshotMgr = RPOSnapshotManagerImpl.getInstance();
            QoSManager qosManager = QoSManagerImpl.getInstance();

            // get replication
            Map<String, List<PerfStatsNormalizedReplDataPoint>> latestRepl = Maps.newHashMap();
            try {
                ArrayList<PerfStatsNormalizedReplDataPoint> replList = new GetPerfStatsRepl().latestAllReplStats(null,
                        0);
                for (PerfStatsNormalizedReplDataPoint repl : replList) {
                    List<PerfStatsNormalizedReplDataPoint> list = latestRepl.get(repl.vcenter_uuid);
                    if (list == null) {
                        list = Lists.newArrayList();
                        latestRepl.put(repl.vcenter_uuid, list);
                    }
                    list.add(repl);
                }
            } catch (Exception ex) {
                logger.debug("Failed to replication datapoints from the db:  " + Log.backtrace(ex));
            }

            Map<String, List<com.pelvemex.vm.VirtualDisk>> syncVmFlrDiskMap = VmConfigManagerImpl.getInstance()
                    .getAllSyncVmFlrConfigs();

            Map<String, PerfStatsNormalizedDataPoint> hStartDataPoints = new HashMap<>();
            Map<String, PerfStatsNormalizedDataPoint> hEndDataPoints = new HashMap<>();
            try {
                // The descending query with 1 is used only to find endTimestamp. endList is then
                // fetched again for the range from endTimestamp to endTimestamp, so it holds the
                // data points stored at that one sample time. If there is no timestamp, the bulk
                // phase is skipped.
                ArrayList<? extends PerfStatsNormalizedDataPoint> endList = new GetPerfStatsVm()
                        .vmPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, null);
                final Date endTimestamp = VirtualMachineUtil.extractTimestamp(endList);
                if (endTimestamp != null) {
                    globalMaxOffset = endTimestamp.getTime();
                    endList = new GetPerfStatsVm().vmPerfStats(endTimestamp, endTimestamp,
                            DatabaseOperation.Ordering.NONE, 0, null);

                    ArrayList<? extends PerfStatsNormalizedDataPoint> startList = null;
                    // Searches the seven days up to endTimestamp in ascending order to find the
                    // oldest sample time. For example, if the newest sample is at day 10, the
                    // start comes from the earliest sample between day 3 and day 10. If no start
                    // time is found, startList keeps the single-query result.
                    startList = new GetPerfStatsVm().vmPerfStats(Util.addDays(endTimestamp, -7),
                            endTimestamp, DatabaseOperation.Ordering.ASCENDING, 1, null);

                    Date startTimestamp = VirtualMachineUtil.extractTimestamp(startList);
                    if (startTimestamp != null) {
                        startList = new GetPerfStatsVm().vmPerfStats(startTimestamp, startTimestamp,
                                DatabaseOperation.Ordering.NONE, 0, null);
                        globalMinOffset = endTimestamp.getTime();
                    }

                    // First create a hash map for the items in the startList
                    hStartDataPoints = new HashMap<>(startList == null ? 0 : startList.size());
                    if (startList != null) {
                        for (final PerfStatsNormalizedDataPoint dp : startList) {
                            if (dp != null) {
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hStartDataPoints.put(key, dp);
                            }
                        }
                    }

                    // Now create a hash map for the items in the endList
                    if (endList != null) {
                        for (final PerfStatsNormalizedDataPoint dp : endList) {
                            if (dp != null) {
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hEndDataPoints.put(key, dp);
                            }
                        }
                    }

                    // Without any start points, no VM is matched here, and every VM falls to the
                    // individual loop below.
                    if (endList != null && endList.size() > 0 && hStartDataPoints.size() > 0) {
                        for (PerfStatsNormalizedDataPoint dpEnd : endList) {
                            if (dpEnd != null) {
                                final String vCenterUuid = VirtualMachineUtil.getVCenterUuidFromDataPoint(dpEnd);
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dpEnd);
                                final PerfStatsNormalizedDataPoint dpStart = hStartDataPoints.get(key);
                                if (dpStart != null) {
                                    // The vCenter uuid taken from the data point must equal the
                                    // VM's uuid(), the key of hVmList. Points for VMs outside
                                    // allVms, or already removed, are skipped.
                                    final com.pelvemex.vm.VirtualMachine vm = hVmList.get(vCenterUuid);
                                    if (vm != null) {
                                        final VirtualMachine domainVM = new VirtualMachine(new Uuid(
                                                vm.getPelvemexUuid(), ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
                                        // The flag passed is false, and the replication list is
                                        // the one grouped under this VM's uuid(), which may be
                                        // null.
                                        VirtualMachineApiAdapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart,
                                                pinnedVmMap, SnapshotInventoryImpl.getInstance(),
                                                ReplManager.getInstance(), serviceGroups, rpoSnapshotMgr, qosManager,
                                                false, syncVmFlrDiskMap, latestRepl.get(vm.uuid()));
                                        vmMap.put(vm.getPelvemexUuid(), domainVM);
                                        // The maxima run over every VM adapted in both phases, and
                                        // setDiffFromMaxUsageAndLatency uses them only after all
                                        // VMs are done.
                                        maxSpaceUsageSoFar = setMaxUsageSoFar(domainVM.getLatestStat(),
                                                maxSpaceUsageSoFar);
                                        maxSpaceUsageSoFarPhysical = setMaxUsageSoFarPhysical(domainVM.getLatestStat()
                                                .getSpaceUsedPhysicalGiB(), maxSpaceUsageSoFarPhysical);
                                        maxLatencySoFar = setMaxLatencySoFar(domainVM.getLatestStat(), maxLatencySoFar);
                                        vmId = domainVM.getUuid().getValue();
                                        // The pelvemex uuid is mapped to its instance uuid, which
                                        // setChangeRateForVMs queries by. The value is added
                                        // without a null check. setChangeRateForVMs resolves each
                                        // VM's id again and skips those without one.
                                        vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
                                        vmUuids.add(vmId);
                                        // Removal happens while the loop walks endList, not
                                        // hVmList, so no iterator over this map is disturbed.
                                        hVmList.remove(vCenterUuid);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (PersistenceException e) {
                LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
            }

            bulkTimer.stop();

            // Do single get for each of the remaining VM
            PerformanceTimer individualVmUpdateTimer = new PerformanceTimer("findLiveSyntheticVMsInternal-individualTimer");
            individualVmUpdateTimer.start();

            logger.debug("findLiveSyntheticVMsInternal, remainig VM to be updated: " + hVmList.size());
            for (com.pelvemex.vm.VirtualMachine vm : hVmList.values()) {
                PerfStatsNormalizedVmDataPoint dpStart = null;
                PerfStatsNormalizedVmDataPoint dpEnd = null;

                // The end point is looked up by vm.uuid(), while the bulk phase keys by
                // buildDataPointMapKey. A missing point leaves it null, and the cast expects a VM
                // data point.
                dpEnd = (PerfStatsNormalizedVmDataPoint) hEndDataPoints.get(vm.uuid());
                dpStart = getOldVmVdPerfStatsScanner().getVmOldPerfStat(vm.uuid());
                // Without an older sample from the scanner, the end point is used for both, so
                // start and end are the same sample, or both are null.
                if (dpStart == null) {
                    dpStart = dpEnd;
                }

                final VirtualMachine domainVM = new VirtualMachine(new Uuid(vm.getPelvemexUuid(),
                        ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
                VirtualMachineApiAdapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap,
                        SnapshotInventoryImpl.getInstance(), ReplManager.getInstance(), serviceGroups, rpoSnapshotMgr,
                        qosManager, false, syncVmFlrDiskMap, latestRepl.get(vm.uuid()));
                vmMap.put(vm.getPelvemexUuid(), domainVM);
                maxSpaceUsageSoFar = setMaxUsageSoFar(domainVM.getLatestStat(), maxSpaceUsageSoFar);
                maxSpaceUsageSoFarPhysical = setMaxUsageSoFarPhysical(domainVM.getLatestStat()
                        .getSpaceUsedPhysicalGiB(), maxSpaceUsageSoFarPhysical);
                maxLatencySoFar = setMaxLatencySoFar(domainVM.getLatestStat(), maxLatencySoFar);
                vmId = domainVM.getUuid().getValue();
                vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
                vmUuids.add(vmId);
            }

            individualVmUpdateTimer.stop();
            logger.debug(bulkTimer.toString());
            logger.debug(individualVmUpdateTimer.toString());

            // Must follow both phases so the maxima cover the whole set. For example, with a
            // largest usage of 500 GiB, a VM using 120 GiB gets a difference of 380.
            setDiffFromMaxUsageAndLatency(vmMap.values(), maxSpaceUsageSoFar, maxSpaceUsageSoFarPhysical,
                    maxLatencySoFar);
            setChangeRateForVMs(vmMap.values(), vmUuids);
        }

        return vmMap;
    }

    /**
     * Inactive slices leave the maximum unchanged. Otherwise the larger of host and network
     * latency counts. For example, with host 2.5 ms, network 4.0 ms and 3.0 ms so far, the result
     * is 4.0.
     */
    protected double setMaxLatencySoFar(CommonStat perfSlice, double maxLatencySoFar) {
        if (!perfSlice.isInactive()) {
            maxLatencySoFar = Math.max(maxLatencySoFar,
                    Math.max(perfSlice.getLatencyHostMs(), perfSlice.getLatencyNetworkMs()));
        }
        return maxLatencySoFar;
    }

    private double setMaxUsageSoFar(VirtualMachineStat perfSlice, double maxSpaceUsageSoFar) {
        double totalUsedSpace = perfSlice.getSpaceUsedGiB() != null ? perfSlice.getSpaceUsedGiB() : 0.0;
        maxSpaceUsageSoFar = Math.max(maxSpaceUsageSoFar, totalUsedSpace);
        return maxSpaceUsageSoFar;
    }

    /**
     * Takes the raw physical figure. A null value counts as 0.
     */
    private double setMaxUsageSoFarPhysical(Double spaceUsedPhysicalGiB, double maxSpaceUsageSoFar) {
        double totalUsedSpace = spaceUsedPhysicalGiB != null ? spaceUsedPhysicalGiB : 0.0;
        maxSpaceUsageSoFar = Math.max(maxSpaceUsageSoFar, totalUsedSpace);
        return maxSpaceUsageSoFar;
    }

    /**
     * Each VM's latest stat receives its space and latency differences from maxima that must
     * already cover the whole set.
     */
    private void setDiffFromMaxUsageAndLatency(Collection<VirtualMachine> vms, double maxSpaceUsageSoFar,
            double maxSpaceUsageSoFarPhysical, double maxLatencySoFar) {
        for (VirtualMachine vm : vms) {
            VirtualMachineStat perfSlice = vm.getLatestStat();
            updateCommonPerfSliceMaxSpaceUsageInSet(perfSlice, maxSpaceUsageSoFar, maxSpaceUsageSoFarPhysical);
            updateCommonPerfSliceMaxLatencyUsageInSet(perfSlice, maxLatencySoFar);
        }
    }

    /**
     * A null usage counts as 0, so its difference equals the full maximum. For example, a maximum
     * of 10 GiB and a null usage give 10. The assert runs only with assertions enabled in the JVM.
     */
    protected void updateCommonPerfSliceMaxSpaceUsageInSet(CommonStat perfSlice, double maxSpaceUsageSoFar,
            double maxSpaceUsageSofarPhysical) {
        double totalSpace = perfSlice.getSpaceUsedGiB() != null ? perfSlice.getSpaceUsedGiB() : 0.0;
        double diff = maxSpaceUsageSoFar - totalSpace;
        perfSlice.setSpaceUsedDifferenceFromMaxInSetGiB(diff);

        double totalSpacePhysical = perfSlice.getSpaceUsedPhysicalGiB() != null ? perfSlice.getSpaceUsedPhysicalGiB()
                : 0.0;
        assert maxSpaceUsageSofarPhysical >= totalSpacePhysical : "The {maxSpaceUsageSofarPhysical: "
                + maxSpaceUsageSofarPhysical + "} should be equal or greater than the current vDisk's calculated {totalSpacePhysical: "
                + totalSpacePhysical + "}";
        double diffPhysical = maxSpaceUsageSofarPhysical - totalSpacePhysical;
        perfSlice.setSpaceUsedDifferenceFromMaxInSetPhysicalGiB(diffPhysical);
    }

    /**
     * An inactive slice counts as 0 latency, matching setMaxLatencySoFar, which skipped it. For
     * example, a maximum of 4.0 ms gives an inactive slice a difference of 4.0.
     */
    protected void updateCommonPerfSliceMaxLatencyUsageInSet(CommonStat perfSlice, double maxLatencySoFar) {
        double totalLatency = perfSlice.isInactive() ? 0.0 : Math.max(perfSlice.getLatencyHostMs(),
                perfSlice.getLatencyNetworkMs());
        double diff = maxLatencySoFar - totalLatency;
        perfSlice.setLatencyDifferenceFromMaxInSetMs(diff);
    }

    /**
     * Issues one database query for all ids, indexed by vmUuid, where a duplicate keeps the later
     * entry. A VM with no history, or with an estimate of zero or less, gets 0. A VM with no
     * instance-uuid association is logged and keeps whatever the adapter set. A
     * PersistenceException comes from the query, so no VM gets a change rate set here when it
     * fails.
     */
    protected void setChangeRateForVMs(Collection<VirtualMachine> vms, List<String> vmUuids) {
        if (CollectionUtils.isEmpty(vms) || CollectionUtils.isEmpty(vmUuids)) {
            return;
        }

        try {
            List<ChangeRateHistory> crh = new GetChangeRateHistoryForVm(vmUuids, false).execute();
            Map<String, ChangeRateHistory> histories = new HashMap<>();

            for (ChangeRateHistory c : crh) {
                histories.put(c.vmUuid, c);
            }

            for (VirtualMachine vm : vms) {
                String vmId = vm.getUuid().getValue();
                vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);

                if (vmId == null) {
                    Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vm.getUuid().getValue());
                    continue;
                }

                ChangeRateHistory c = histories.get(vmId);
                double changeMBPerDay = 0;
                if (c != null && c.changeRateEstimate > 0) {
                    changeMBPerDay = Util.convertBytesToMB(c.changeRateEstimate);
                }
                vm.getLatestStat().setChangeMBPerDay(changeMBPerDay);
            }
        } catch (PersistenceException e) {
            logger.error("Error retrieving change rate for VMs: " + Log.backtrace(e));
        }

    }

    /**
     * Builds the disks of the given VMs in the same two phases as the VM builder, using disk data
     * points. The work list comes from VirtualMachineUtil.virtualDiskMap, so only disks of VMs in
     * allVms are produced. One adapted parent VM per vCenter uuid is cached and shared by that
     * VM's disks.
     */
    public List<VirtualDisk> findVdsInternal(final Collection<com.pelvemex.vm.VirtualMachine> allVms) {

        final List<VirtualDisk> vDiskList = new ArrayList<>();

        if (!isServiceRunning()) {
            logger.debug("WarehouseManagerService not running yet, returning empty list in findVdsInternal");
            return vDiskList;
        }

        if (!CollectionUtils.isEmpty(allVms)) {
            double maxSpaceUsageSoFar = 0;
            double maxSpaceUsageSoFarPhysical = 0;
            double maxLatencySoFar = 0;

            final Map<String, com.pelvemex.vm.VirtualDisk> hVDiskList = VirtualMachineUtil.virtualDiskMap(allVms);

            Map<String, Integer> pinnedVmMap = null;
            try {
                pinnedVmMap = new GetPinned().pinnedVm(null);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, e.toString());
            }

            // Get the active Service Groups
            Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
            if (serviceGroups == null) {
                // No active Service Group found;
                serviceGroups = new ArrayList<>();
            }

            // Pinned vDisks
            Map<String, Integer> pinnedVDiskMap = new HashMap<>();
            try {
                pinnedVDiskMap = new GetPinned().pinnedVd(null, null);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VD_FAILED, e.toString());
            }

            Map<String, List<SnapshotJob>> snapshotJobs = null;
            try {
                snapshotJobs = getSnapshotManager().getAllJobsAsMap();
            } catch (Exception ex) {
                logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
            }

            logger.debug("findVdsInternal, to process total disk: " + hVDiskList.size());
            PerformanceTimer bulkTimer = new PerformanceTimer("findVdsInternal-bulkTimer");
            bulkTimer.start();

            RPOSnapshotManager rpoSnapshotMgr = RPOSnapshotManagerImpl.getInstance();
            QoSManager qosManager = QoSManagerImpl.getInstance();

            Map<String, List<com.pelvemex.vm.VirtualDisk>> syncVmFlrDiskMap = VmConfigManagerImpl.getInstance()
                    .getAllSyncVmFlrConfigs();

            // Parent VMs are adapted with the data points of the first disk that needs them and
            // with no replication list. Later disks of the same VM reuse that object.
            Map<String, VirtualMachine> vDiskVMMap = new HashMap<>();
            Map<String, PerfStatsNormalizedDataPoint> hStartDataPoints = new HashMap<>();
            Map<String, PerfStatsNormalizedDataPoint> hEndDataPoints = new HashMap<>();
            try {
                // The same four-query pattern as the VM builder: find the newest sample time,
                // fetch all disk points at that time, find the oldest sample time in the seven
                // days before, and fetch all points at that time.
                ArrayList<? extends PerfStatsNormalizedDataPoint> endList = new GetPerfStatsVd().vdPerfStats(null,
                        null, DatabaseOperation.Ordering.DESCENDING, 1, null, null);
                final Date endTimestamp = VirtualMachineUtil.extractTimestamp(endList);
                if (endTimestamp != null) {
                    endList = new GetPerfStatsVd().vdPerfStats(endTimestamp, endTimestamp,
                            DatabaseOperation.Ordering.NONE, 0, null, null);

                    ArrayList<? extends PerfStatsNormalizedDataPoint> startList = null;
                    startList = new GetPerfStatsVd().vdPerfStats(Util.addDays(endTimestamp, -7),
                            endTimestamp, DatabaseOperation.Ordering.ASCENDING, 1, null, null);

                    Date startTimestamp = VirtualMachineUtil.extractTimestamp(startList);
                    if (startTimestamp != null) {
                        startList = new GetPerfStatsVd().vdPerfStats(startTimestamp, startTimestamp,
                                DatabaseOperation.Ordering.NONE, 0, null, null);
                    }

                    // First create a hash map for the items in the startList
                    hStartDataPoints = new HashMap<>(startList == null ? 0 : startList.size());
                    if (startList != null) {
                        for (final PerfStatsNormalizedDataPoint dp : startList) {
                            if (dp != null) {
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hStartDataPoints.put(key, dp);
                            }
                        }
                    }

                    // Now create a hash map for the items in the endList
                    if (endList != null) {
                        for (final PerfStatsNormalizedDataPoint dp : endList) {
                            if (dp != null) {
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hEndDataPoints.put(key, dp);
                            }
                        }
                    }

                    if (endList != null && endList.size() > 0 && hStartDataPoints.size() > 0) {
                        for (PerfStatsNormalizedDataPoint dpEnd : endList) {
                            if (dpEnd != null) {
                                String vCenterUuid = VirtualMachineUtil.getVCenterUuidFromDataPoint(dpEnd);
                                String key = VirtualMachineUtil.buildDataPointMapKey(dpEnd);
                                PerfStatsNormalizedDataPoint dpStart = hStartDataPoints.get(key);
                                if (dpStart != null) {
                                    // Disks with data points but not in the work list are skipped,
                                    // which limits a refreshVm call to the disks of its own VMs.
                                    com.pelvemex.vm.VirtualDisk legacyVDisk = hVDiskList.get(key);
                                    if (legacyVDisk == null) {
                                        continue;
                                    }
                                    VirtualMachine domainVM = vDiskVMMap.get(vCenterUuid);
                                    if (domainVM == null) {
                                        com.pelvemex.vm.VirtualMachine vm = legacyVDisk.virtualMachine();
                                        if (vm == null) {
                                            Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM,
                                                    legacyVDisk.toString());
                                            continue;
                                        }
                                        domainVM = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
                                        VirtualMachineApiAdapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart,
                                                pinnedVmMap, SnapshotInventoryImpl.getInstance(),
                                                ReplManager.getInstance(), serviceGroups, rpoSnapshotMgr, qosManager,
                                                false, syncVmFlrDiskMap, null);
                                        vDiskVMMap.put(vCenterUuid, domainVM);
                                    }

                                    // Process the vDisk only if we have found the VM
                                    // associated with the vDisk.
                                    if (domainVM != null && legacyVDisk != null) {
                                        // When the parent came from vDiskVMMap, this is the first
                                        // check of this disk's own parent.
                                        if (legacyVDisk.virtualMachine() == null) {
                                            Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM,
                                                    legacyVDisk.toString());
                                            continue;
                                        }
                                        final VirtualDisk domainVDisk = new VirtualDisk(new Uuid(legacyVDisk.uuid()));
                                        Adapter.adaptVDisk(legacyVDisk, domainVDisk, domainVM,
                                                (PerfStatsNormalizedVdDataPoint) dpEnd,
                                                (PerfStatsNormalizedVdDataPoint) dpStart, pinnedVDiskMap,
                                                syncVmFlrDiskMap);
                                        maxSpaceUsageSoFar = setMaxUsageSoFar(domainVDisk.getStat(), maxSpaceUsageSoFar);
                                        maxSpaceUsageSoFarPhysical = setMaxUsageSoFarPhysical(domainVDisk.getStat()
                                                .getSpaceUsedPhysicalGiB(), maxSpaceUsageSoFarPhysical);
                                        maxLatencySoFar = setMaxLatencySoFar(domainVDisk.getStat(), maxLatencySoFar);
                                        // Removed so the individual loop does not handle this disk
                                        // a second time.
                                        hVDiskList.remove(key);
                                        vDiskList.add(domainVDisk);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
            }
            bulkTimer.stop();
            // end bulk operation

            // Handle each remaining disk individually
            PerformanceTimer individualGetTimer = new PerformanceTimer("findVdsInternal-individualTimer");
            individualGetTimer.start();
            logger.debug("findVdsInternal, remaining disk to iterate: " + hVDiskList.size());
            for (final com.pelvemex.vm.VirtualDisk vd : hVDiskList.values()) {
                com.pelvemex.vm.VirtualMachine vm = vd.virtualMachine();
                // Each skip is logged with its own message: no parent VM, a parent with a null
                // uuid, or a disk with a null uuid.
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

                PerfStatsNormalizedVdDataPoint dpStart = null;
                PerfStatsNormalizedVdDataPoint dpEnd = null;

                // merge stats
                final String key = VirtualMachineUtil.virtualDiskKey(vcenter_uuid, vdisk_uuid);
                dpEnd = (PerfStatsNormalizedVdDataPoint) hEndDataPoints.get(key);

                dpStart = getOldVmVdPerfStatsScanner().getVdOldPerfStat(key);

                // Without an older sample, start and end are the same sample, or both are null.
                if (dpStart == null) {
                    dpStart = dpEnd;
                }

                // Reuses a parent adapted in the bulk phase or earlier in this loop. Otherwise it
                // adapts one from this disk's points and caches it for the VM's other disks.
                VirtualMachine domainVM = vDiskVMMap.get(vcenter_uuid);
                if (domainVM == null) {
                    domainVM = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
                    VirtualMachineApiAdapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap,
                            SnapshotInventoryImpl.getInstance(), ReplManager.getInstance(), serviceGroups,
                            rpoSnapshotMgr, qosManager, false, syncVmFlrDiskMap, null);
                    vDiskVMMap.put(vcenter_uuid, domainVM);
                }

                final VirtualDisk domainVDisk = new VirtualDisk(new Uuid(vd.uuid()));
                Adapter.adaptVDisk(vd, domainVDisk, domainVM, dpEnd, dpStart, pinnedVDiskMap, syncVmFlrDiskMap);
                maxSpaceUsageSoFar = setMaxUsageSoFar(domainVDisk.getStat(), maxSpaceUsageSoFar);
                maxSpaceUsageSoFarPhysical = setMaxUsageSoFarPhysical(domainVDisk.getStat(),
                        maxSpaceUsageSoFarPhysical);
                maxLatencySoFar = setMaxLatencySoFar(domainVDisk.getStat(), maxLatencySoFar);
                vDiskList.add(domainVDisk);
            }
            individualGetTimer.stop();
            logger.debug(bulkTimer.toString());
            logger.debug(individualGetTimer.toString());
            // Runs after both phases so the disk maxima cover every disk returned.
            setDiffFromMaxUsageAndLatencyForVDisks(vDiskList, maxSpaceUsageSoFar, maxSpaceUsageSoFarPhysical,
                    maxLatencySoFar);
        }
        return vDiskList;
    }

    private double setMaxUsageSoFar(CommonStat perfSlice, double maxSpaceUsageSoFar) {
        double totalSpace = perfSlice.getSpaceUsedGiB() != null ? perfSlice.getSpaceUsedGiB() : 0.0;
        maxSpaceUsageSoFar = Math.max(maxSpaceUsageSoFar, totalSpace);
        return maxSpaceUsageSoFar;
    }

    private double setMaxUsageSoFarPhysical(CommonStat perfSlice, double maxSpaceUsageSoFarPhysical) {
        double totalSpace = perfSlice.getSpaceUsedPhysicalGiB() != null ? perfSlice.getSpaceUsedPhysicalGiB() : 0.0;
        maxSpaceUsageSoFarPhysical = Math.max(maxSpaceUsageSoFarPhysical, totalSpace);
        return maxSpaceUsageSoFarPhysical;
    }

    private void setDiffFromMaxUsageAndLatencyForVDisks(List<VirtualDisk> vDisks, double maxSpaceUsageSoFar,
            double maxSpaceUsageSoFarPhysical, double maxLatencySoFar) {
        if (!CollectionUtils.isEmpty(vDisks)) {
            for (VirtualDisk vDisk : vDisks) {
                CommonStat perfSlice = vDisk.getStat();
                updateCommonPerfSliceMaxSpaceUsageInSet(perfSlice, maxSpaceUsageSoFar, maxSpaceUsageSoFarPhysical);
                updateCommonPerfSliceMaxLatencyUsageInSet(perfSlice, maxLatencySoFar);
            }
        }
    }

    @Override
    public void accept(Event event, Object handback) {
        final EventType type = event.getType();
        // onServerStart catches Exception itself, so the Throwable catch here covers Errors.
        // SERVICE_STARTED is logged whenever onServerStart returns, including when it returned
        // early or swallowed an exception.
        if (type == EventType.HA_BECOME_PRIMARY) {
            // Start the service when this controller becomes primary.
            try {
                Log.log(Log.Message.SERVICE_STARTING, "got HA_BECOME_PRIMARY event, WarehouseManagerService");
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, "WarehouseManagerService started successfully");
            } catch (final Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, SERVICE_NAME,
                        "Failed to start WarehouseManagerService when application becomes primary: " + Log.backtrace(t));
            }
        } else if (type == EventType.HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED) {
            // Handled only on a running service. A null or empty list does nothing in
            // refreshHighFrequencyVMsCache.
            if (serviceRunning.get()) {
                @SuppressWarnings("unchecked")
                final List<String> instanceUuidsToRefresh = (List<String>) event.getUserData();
                refreshHighFrequencyVMsCache(instanceUuidsToRefresh);
            } else {
                logger.debug("Warehouse service has not started on this controller.  "
                        + "Unable to process warehouse cache refresh for the " + type.name() + " event request.");
            }
        } else if (EventType.VM_STATE_CHANGED == type) {
            // The asserts run only with assertions enabled. There is no running check here, so on
            // a stopped service the builders return empty results and refreshVm still calls the
            // incremental updates with them.
            assert (event.getUserData() != null);
            assert (event.getUserData() instanceof Set<?>);
            @SuppressWarnings("unchecked")
            final Set<String> vmIds = (Set<String>) event.getUserData();
            refreshVm(vmIds);

        } else if (EventType.SYNCVM_WF_COMPLETED == type) {
            assert (event.getUserData() != null);
            assert (event.getUserData() instanceof SyncVmCompletedEventData);
            SyncVmCompletedEventData data = (SyncVmCompletedEventData) event.getUserData();
            // Only a successful, non-crash-consistent file-restore workflow triggers a refresh of
            // its VMs.
            if (data.isWorkflowOk() && !data.isSnapshotCrashConsistent() && data.isFileRestoreOp()) {
                WarehouseManagerService.getInstance().refreshVm(data.getVmInstanceUuids());
            }
        } else if (EventType.REFRESH_VM == type) {
            assert (event.getUserData() != null);
            @SuppressWarnings("unchecked")
            List<String> instanceUuids = (List<String>) event.getUserData();
            WarehouseManagerService.getInstance().refreshVm(instanceUuids);
        }
    }

    public boolean isServiceRunning() {
        return serviceRunning.get();
    }

    /**
     * Refreshes only the given instance uuids and logs the count with the elapsed time. A null or
     * empty list refreshes nothing and reports a count of 0.
     */
    protected void refreshHighFrequencyVMsCache(List<String> instanceUuidsToRefresh) {
        final PerformanceTimer timer = new PerformanceTimer(
                "WarehouseManagerService-EventType.HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED");
        timer.start();
        logger.debug("Commence: Refreshing warehouse cache for high frequency VMs for event: "
                + "HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED");
        int totalUuidsToRefresh = 0;
        if (CollectionUtils.isNotEmpty(instanceUuidsToRefresh)) {
            totalUuidsToRefresh = instanceUuidsToRefresh.size();
            logger.debug("Executing: Found '" + totalUuidsToRefresh + "' high frequency VMs to refresh.");
            refreshVm(instanceUuidsToRefresh);
        }
        logger.debug("Complete: Done refreshing warehouse cache for high frequency VMs for event: "
                + "HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED");
        final long ellapsed = timer.getLast();
        timer.stop();
        logger.debug(timer.toString() + " - Total VMs refreshed=" + totalUuidsToRefresh
                + ". TotalTimeToRefreshCache for VMs=" + ellapsed);
    }

    /**
     * Refreshes the VM and vDisk caches in parallel and waits for both to finish.
     */
    protected void updateCacheVmVds() {
        PerformanceTimer timer = new PerformanceTimer("RefreshCacheTask-All");
        timer.start();
        // The count of 2 matches the two tasks. Each counts down in finally, so await returns even
        // when a task throws. If the waiting thread is interrupted, the method logs it and returns
        // while the tasks may still be running.
        CountDownLatch latch = new CountDownLatch(2);
        // The tasks start as plain unnamed threads. Each reads allVirtualMachines on its own, so
        // the VM and disk builds may see different inventories.
        Thread t1 = new Thread(new RefreshVmCacheTask(latch));
        Thread t2 = new Thread(new RefreshVdCacheTask(latch));

        t1.start();
        t2.start();
        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.debug(Log.backtrace(ex));
        }

        timer.stop();
        logger.debug(timer.toString());
    }

    /**
     * Runs updateCachedVms and logs any exception at debug level. A null latch is allowed and is
     * simply not counted down.
     */
    class RefreshVmCacheTask implements Runnable {
        CountDownLatch latch;

        RefreshVmCacheTask(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PerformanceTimer timer = new PerformanceTimer("RefreshCacheTask-VM");
            timer.start();
            try {
                updateCachedVms();
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
            } finally {
                if (latch != null) {
                    latch.countDown();
                }
                timer.stop();
                logger.debug(timer.toString());
            }
        }
    }

    /**
     * The disk counterpart, running updateCachedVds, with the same latch handling.
     */
    class RefreshVdCacheTask implements Runnable {
        CountDownLatch latch;

        RefreshVdCacheTask(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PerformanceTimer timer = new PerformanceTimer("RefreshCacheTask-VD");
            timer.start();
            try {
                updateCachedVds();
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
            } finally {
                if (latch != null) {
                    latch.countDown();
                }
                timer.stop();
                logger.debug(timer.toString());
            }

        }
    }

    /**
     * Defaults to no deleted records and no hypervisor refresh.
     */
    public void refreshVm(final Collection<String> vmIds) {
        refreshVm(vmIds, false, false);
    }

    /**
     * The ids are instance uuids, resolved through the hypervisor multiplexor, while the maps
     * built below are keyed by pelvemex uuid. An id the multiplexor cannot resolve is only logged,
     * so it yields neither a live VM nor any disks.
     */
    public void refreshVm(final Collection<String> vmIds, boolean includeDeletedRecords,
            final boolean refreshWithHypervisor) {
        final Collection<com.pelvemex.vm.VirtualMachine> vmList = new ArrayList<>();

        PerformanceTimer hypervisorTimer = new PerformanceTimer("HypervisorRefreshVm");
        hypervisorTimer.start();

        // vmIds must not be null, since a for-each over null throws NullPointerException.
        for (final String vmId : vmIds) {
            if (refreshWithHypervisor) {
                // When requested, each VM is refreshed in the hypervisor before it is looked up,
                // so the lookup sees current state.
                getHypervisorMultiplexor().refreshVm(vmId);
            }
            final com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().aggregatedVirtualMachineByUuid(vmId);
            if (vm == null) {
                logger.debug("refreshVm, could not find VM with vcenter UUID: " + vmId);
                continue;
            }

            vmList.add(vm);
        }
        hypervisorTimer.stop();
        logger.debug("HypervisorRefresh for " + vmIds.size() + " VMs takes: " + hypervisorTimer.toString());

        PerformanceTimer timer = new PerformanceTimer("refreshVm");
        timer.start();

        // Both builders get the same resolved list, so the disks are only those of these VMs.
        final Map<String, VirtualMachine> pelvemexUuidMap = findLiveSyntheticVMsInternal(vmList);
        final List<VirtualDisk> vmDisks = findVdsInternal(vmList);

        final Map<String, VirtualDisk> vmDisksMap = new HashMap<>();
        for (final VirtualDisk vd : vmDisks) {
            final String vDiskKey = new VdWarehouseImpl().generateVDiskKey(vd);
            if (vDiskKey != null) {
                vmDisksMap.put(vDiskKey, vd);
            }
        }

        // Deleted records are sought only when requested and when some ids produced no live VM.
        // For example, with 3 ids and 2 live VMs, a lookup runs. Live entries are skipped inside
        // the helper.
        if (includeDeletedRecords && pelvemexUuidMap.size() != vmIds.size()) {
            addVmDeletedRecordsIfRequired(pelvemexUuidMap, vmIds);
        }

        new VmWarehouseImpl().incrementalCacheUpdate(pelvemexUuidMap);
        // The disk update receives the original ids along with the disks keyed by generated disk
        // key.
        new VdWarehouseImpl().incrementalCacheUpdate(vmIds, vmDisksMap);

        timer.stop();
        logger.debug(timer.toString());
    }

    /**
     * This maps each instance uuid to its pelvemex uuid and adds a deleted record only for VMs
     * absent from the live map. A live entry is never replaced. A uuid with no association is
     * logged and skipped.
     */
    private void addVmDeletedRecordsIfRequired(Map<String, VirtualMachine> pelvemexUuidMap, Collection<String> vmIds) {
        // Collected apart and added only at the end. Each findDeletedVm call can block for up to
        // about 8 s while it retries.
        final Map<String, VirtualMachine> deletedVms = Maps.newHashMap();
        for (String vmId : vmIds) {
            String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmId);
            if (StringUtils.isBlank(pelvemexUuid)) {
                logger.error("Could not find the pelvemexUuid associated with vm instanceUuid " + vmId
                        + " while adding deleted VM record to warehouse VM cache");
                continue;
            }
            if (!pelvemexUuidMap.containsKey(pelvemexUuid)) {
                final VirtualMachine deletedVm = findDeletedVm(pelvemexUuid);
                if (deletedVm != null) {
                    deletedVms.put(pelvemexUuid, deletedVm);
                }
            }
        }
        pelvemexUuidMap.putAll(deletedVms);
    }

    public void updateWarehouseOnVmConfigeDeleted(final Collection<String> vmInstanceUuids) {
        // The VM warehouse is notified with pelvemex uuids, the key of the VM cache, rather than
        // instance uuids.
        VmWarehouseImpl vmWarehouse = new VmWarehouseImpl();
        List<String> vmPelvemexUuids = new ArrayList<>();
        String vmPelvemexUuid = null;
        // One entry is added per input uuid, in input order. The result of getPelvemexUuid is passed
        // on without filtering.
        for (String vmInstanceUuid : vmInstanceUuids) {
            vmPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
            vmPelvemexUuids.add(vmPelvemexUuid);
        }

        vmWarehouse.onVmConfigDeleted(vmPelvemexUuids);
    }

    /**
     * Makes no cache change here. It posts a VM-config-changed event with the
     * instance-uuid-to-timestamp map.
     */
    public void onVmConfigChanged(final Map<String, Long> vmInstanceUuidToTimestampMap) {
        VirtualMachineManagerUtil.postVmConfigChangedEvent(vmInstanceUuidToTimestampMap);
    }

    /**
     * vmIdentifiers maps the pelvemex id to the instance uuid. Each round asks only for the VMs
     * still reporting thick-provisioned files. There are at most 3 rounds, each followed by a 2 s
     * sleep while any VM remains, so about 6 s of waiting in total.
     */
    public void waitForThinProvisionedType(final Map<String, String> vmIdentifiers, final Performance.Iface perf)
            throws PelvemexException {
        final List<String> vmIds = Lists.newArrayList(vmIdentifiers.keySet());
        final List<String> failedVmIds = Lists.newArrayList();
        final List<String> thinVmInstanceIds = Lists.newArrayList();
        int count = 0;
        // Stops when every VM is resolved or after the maximum number of counted rounds.
        while (!vmIds.isEmpty() && count < PERF_STATS_MAXIMUM_ATTEMPTS) {
            try {
                final List<VmPerfStats> stats = perf.vmPerfStats(vmIds, false, PERF_STATS_MIN_INTERVAL);
                // vmIds is refilled with only the VMs still reporting thick files. A null stats
                // entry is dropped without being retried or counted as failed.
                vmIds.clear();
                for (int i = 0; i < stats.size(); i++) {
                    final VmPerfStats s = stats.get(i);
                    if (s != null) {
                        long numThickProvisionedFiles = s.total.numThickProvisionedFiles;
                        if (numThickProvisionedFiles > 0) {
                            vmIds.add(s.vmPelvemexId);
                        } else {
                            // thinVmInstanceIds grows across rounds, so each refresh covers every
                            // VM found thin so far.
                            thinVmInstanceIds.add(vmIdentifiers.get(s.vmPelvemexId));
                            final Collector.DefaultVmSpaceAttributes attr = new Collector.DefaultVmSpaceAttributes();
                            attr.numThickFiles = 0L;
                            attr.live_bytes = s.total.logicalSpaceUsedLive;
                            attr.live_mapped_bytes = s.total.logicalMappedSpaceUsedLive;
                            attr.live_physical_bytes = s.total.physicalSpaceUsedLive;
                            attr.snapshot_only_written_bytes = s.total.logicalSpaceUsedSnapshotOnly;
                            attr.snapshot_only_written_physical_bytes = s.total.physicalSpaceUsedSnapshotOnly;
                            attr.logical_unique_space_used = s.total.logicalUniqueSpaceUsed;
                            attr.compressed_space_used_live = s.total.compressedSpaceUsedLive;
                            attr.compressed_space_used_snapshot_only = s.total.compressedSpaceUsedSnapshotOnly;
                            Map<String, Collector.DefaultVmSpaceAttributes> thickFileCountMap = Collector
                                    .getCollector().getVmsMadeThinMap();
                            // The space figures of a VM now reporting no thick files are stored in
                            // the collector's made-thin map under its pelvemex id.
                            thickFileCountMap.put(s.vmPelvemexId, attr);
                            logger.debug("VM pelvemexId = " + s.vmPelvemexId + " VM uuid = "
                                    + vmIdentifiers.get(s.vmPelvemexId) + "   " + attr.dumpString());
                        }
                    }
                }
                // The refresh runs within the round, before the sleep, so thin VMs reach the cache
                // without waiting for the others.
                if (!thinVmInstanceIds.isEmpty()) {
                    refreshVm(thinVmInstanceIds);
                }
                // The round counter rises only when VMs remain, together with a 2 s sleep.
                if (!vmIds.isEmpty()) {
                    Thread.sleep(2000);
                    count++;
                }
            } catch (InterruptedException e) {
                logger.error(Log.backtrace(e));
            } catch (final PelvemexThriftException e) {
                logger.error(Log.backtrace(e));
                // The remaining ids are recorded and the call fails at once, without further
                // rounds.
                failedVmIds.addAll(vmIds);
                throw new PelvemexException();
            } catch (final TException e) {
                logger.error(Log.backtrace(e));
                failedVmIds.addAll(vmIds);
                throw new PelvemexException(e);
            }
        }
        // VMs still thick after the last round join the failures reported in the exception.
        if (!vmIds.isEmpty()) {
            failedVmIds.addAll(vmIds);
        }
        if (!failedVmIds.isEmpty()) {
            throw new PelvemexException("Could not refresh provisionedType attribute for VM Ids: "
                    + Util.printableString(failedVmIds, 5) + ". Please wait for the next scheduled refresh cycle");
        }
    }

    /**
     * Every multiplexor use in this class goes through this method, so an override changes the
     * source for all of them.
     */
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Every snapshot-job lookup in this class goes through this method.
     */
    public SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    /**
     * onServerStart and both individual phases reach the older-sample scanner only through this
     * method.
     */
    public OldVmVdPerfStatsScanner getOldVmVdPerfStatsScanner() {
        return OldVmVdPerfStatsScanner.getInstance();
    }
}
