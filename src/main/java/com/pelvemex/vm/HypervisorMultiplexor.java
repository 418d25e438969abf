/*
 * Presents many virtual machine managers as one. Real hypervisors are kept in a map keyed by
 * manager name, each paired with its own RefreshScheduler, and synthetic managers are kept in a
 * plain list with no scheduler. Most lookups walk a copy of the managers taken under
 * managerMapLock, real ones first, and either return the first hit or merge the results,
 * preferring live VMs over synthetic copies. refresh() runs every hypervisor's refresh on a
 * bounded thread pool. Subscribed events drive startup: persisted VM records are loaded into
 * persistentVMcache, handed to shim managers with empty caches and then dropped, and collector
 * completion persists shim records and announces readiness once.
 */
package com.pelvemex.vm;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.sim.SimVirtualMachineManagerBase;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.UuidGarbageCollectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * HypervisorMultiplexor.java - class for a single virtual machine manager that
 * multiplexes a number of managers
 */

public class HypervisorMultiplexor implements HypervisorMultiplexorManager, EventSubscriber
{
    /**
     * Shared logger for every method here; many per-manager lookup failures are logged at debug
     * level and then treated as not found.
     */
    private final static PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vmManager");

    /**
     * Real hypervisors keyed by managerName(); adding a second manager with the same name replaces
     * the entry. Writes and the copying readers lock managerMapLock.
     */
    private Map<String, Hypervisor> managers;
    /**
     * Synthetic managers are not wrapped in Hypervisor, so they get no RefreshScheduler;
     * allVirtualMachines() refreshes certain types of them directly.
     */
    private List<VirtualMachineManager> syntheticManagers;	// No scheduling should happen to VMMs here

    /**
     * Pairs a manager with the RefreshScheduler for its periodic refresh; the scheduler is built
     * here but not started, so callers decide when it runs.
     */
    public static class Hypervisor
    {
        public VirtualMachineManager manager;
        public RefreshScheduler scheduler;

        public Hypervisor(VirtualMachineManager vmm)
        {
            manager = vmm;
            scheduler = new RefreshScheduler(vmm);
        }
    };

    // we use a lock for the manager hash map.  We *could* do a ConcurrentHashMap, but the advantage
    // is balanced by the fact that it would be trivial to iterate this while some other thread is
    // adding a new hypervisor (and the instability that would result).
    private final Object managerMapLock = new Object();
    /**
     * Maps VM instance UUIDs to names; refreshed when the snapshot inventory is ready, rebuilt
     * from persisted records, and dumped to vmUuidNameMap.json for reports.
     */
    protected VmNameUuidTracker vmNameUuidTracker = new VmNameUuidTracker();

    /**
     * Persistent VM records of the real managers, loaded from the database once so that the database is not
     * queried separately for each real hypervisor.
     */
    protected Map<String /* manager name */, Map<String /* vmUuid */, VirtualMachine>> persistentVMcache = new HashMap<String, Map<String, VirtualMachine>>();

    /**
     * Static, so every refresh() call on any instance uses one timer, which is logged after each
     * pass.
     */
    private static PerformanceTimer refreshTimer = new PerformanceTimer("refresh-all-hypervisors");
    /**
     * Set once shim managers have been seeded from persisted records and SHIM_VM_MANAGER_READY has
     * been published, so COLLECTOR_FINISHED does that work only until it first succeeds.
     */
    private AtomicBoolean shimManagersReady;

    /**
     * Subscribes to the four event types that accept() handles; the other event types are not
     * delivered here.
     */
    protected HypervisorMultiplexor() {
        managers = new HashMap<String, Hypervisor>();
        syntheticManagers = new ArrayList<VirtualMachineManager>();

        EventSelector filter = new EventSelector();
        filter.select(EventType.SNAPSHOT_INVENTORY_READY);
        filter.select(EventType.VM_CONFIG_CHANGED);
        filter.select(EventType.COLLECTOR_FINISHED);
        filter.select(EventType.DATA_IPS_CHANGED);
        EventService.getInstance().subscribe(this, filter, null);

        shimManagersReady = new AtomicBoolean(false);
    }

    @Override
    public String managerName()
    {
        return "multiplexed";
    }

    @Override
    public String displayName()
    {
        // not used anywhere
        return "";
    }

    // add always makes this the primary (rather than spinning up a thread), and also releases
    // the old primary even though the code kills it we need to release resources
    public void addHypervisor(VirtualMachineManager m, boolean startRefreshImmediately)
    {
        // Only the map swap is done under managerMapLock; starting the scheduler and releasing the
        // old manager happen outside it.
        Hypervisor newH = new Hypervisor(m);
        Hypervisor oldH = null;

        // we will always reuse an entry based on manager name
        synchronized (managerMapLock) {
            oldH = managers.put(m.managerName(), newH);
        }

        // On a secondary node the new scheduler stays stopped until becomePrimary() starts it.
        if (HaManager.isPrimary()) {
            newH.scheduler.start(startRefreshImmediately);
        }

        // The old scheduler is stopped only after the new one has started, and
        // releaseResources(false) is used here, whereas removeHypervisor passes true.
        if (oldH != null) {
            oldH.scheduler.stop();
            oldH.manager.releaseResources(false);

            // don't post events here... VMs are still live, and if caught in a source or destination
            // we would do interesting things on the threads processing source/dest where we posted
        }
    }

    /**
     * Adding the same manager twice makes it appear twice in allManagers() and
     * syntheticManagers(), since a List keeps duplicates.
     */
    public void addSyntheticVmManager(VirtualMachineManager m)
    {
        synchronized (managerMapLock) {
            syntheticManagers.add(m);
        }
    }

    /**
     * An unknown name is ignored. For a removed hypervisor the scheduler is stopped before its
     * manager releases resources with true, and only then is HYPERVISOR_REMOVED published with no
     * payload.
     */
    public void removeHypervisor(String managerName)
    {
        Hypervisor h = null;

        synchronized (managerMapLock) {
            h = managers.remove(managerName);
        }

        if (h != null) {
            h.scheduler.stop();
            h.manager.releaseResources(true);

            // tell the manager instance refresher and synchronizer that things have changed
            tLogger.debug("Posting HYPERVISOR_REMOVED event");
            Event event = new Event(EventType.HYPERVISOR_REMOVED, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Returns the backing map itself, not a copy like allHypervisors() makes, so callers see later
     * adds and removes.
     */
    public Map<String, Hypervisor> getHypervisors()
    {
        return managers;
    }

    /**
     * Starts every scheduler with false for the immediate-refresh flag, whereas addHypervisor lets
     * its caller choose.
     */
    public void becomePrimary()
    {
        for (Hypervisor h : allHypervisors()) {
            h.scheduler.start(false);
        }
    }

    public void becomeSecondary()
    {
        for (Hypervisor h : allHypervisors()) {
            h.scheduler.stop();
        }
    }

    /**
     * Asks each scheduler to run its next refresh now instead of waiting; no refresh runs on this
     * thread. accept() calls this when data IPs change.
     */
    public void refreshInBackground()
    {
        for (Hypervisor h : allHypervisors()) {
            h.scheduler.rescheduleImmediately();
        }
    }

    // true if all the managers are ready to go
    @Override
    public boolean ready()
    {
        // With no managers at all this returns true. Synthetic managers count as well, because
        // allManagers() includes them.
        for (VirtualMachineManager vmm : allManagers()) {
            if (!vmm.ready()) {
                return false;
            }
        }

        return true;
    }

    public void onServerStop() {
        // Passes false, as addHypervisor does for a replaced entry; the schedulers themselves are
        // not stopped here.
        for (VirtualMachineManager vmm : allManagers()) {
            vmm.releaseResources(false);
        }
    }

    // true if all the managers of the given type are ready to go
    public boolean ready(VirtualMachineManager.Type type)
    {
        // Only managers of the requested type are checked, so a type with no managers counts as
        // ready.
        for (VirtualMachineManager vmm : allManagers()) {
            if (vmm.getType() == type && !vmm.ready()) {
                return false;
            }
        }

        return true;
    }

    // BUG XXX can you put a mask on this to allow people to ask for a specific type of VM?
    @Override
    public VirtualMachine virtualMachineByUuid(String uuid)
    {
        // Best synthetic match so far; it is returned only if no manager has a non-synthetic copy.
        VirtualMachine syntheticMachine = null;
        // distinguish between snapshot symmetric and vcenter synchronized machines severely.
        // If the distinction is required we should be able to distinguish explicitly
        // by examining the type of the observed VM instance
        for (VirtualMachineManager vmm : allManagers()) {
            VirtualMachine machine = null;
            try {
                // A manager that throws is logged and skipped, as if it had no such VM.
                machine = vmm.virtualMachineByUuid(uuid);
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            if (machine != null) {
                // Real managers come first in allManagers(), so a live copy there is returned at
                // once. Synthetic copies are compared by UuidAssociation update time, and a
                // later-updated copy replaces the one kept so far.
                if (machine.syntheticType().displayAsSynthetic()) {
                    if (syntheticMachine == null) {
                        syntheticMachine  = machine;
                    } else {
                        syntheticMachine  = getLaterUpdatedMachine(syntheticMachine, machine);
                    }
                } else {
                    return machine;
                }
            }
        }
        return syntheticMachine;
    }

    /**
     * Keeps defaultVm unless both Pelvemex UUIDs have association records and defaultVm's update
     * time is not later than the other's, so equal times pick compareToVm. A missing record is
     * logged as an error and keeps defaultVm.
     */
    private VirtualMachine getLaterUpdatedMachine(VirtualMachine defaultVm, VirtualMachine compareToVm)
    {
        Date date1 = null;
        Date date2 = null;

        UuidAssociation.UuidAssocRecord record = UuidAssociation.getInstance().getUuidAssociation(defaultVm.getPelvemexUuid());
        if (record != null) {
            date1 = record.getUpdateTime();
        } else {
            tLogger.error("Cannot find Pelvemex uuid in UuidAssociation list while looking for latest synthetic VM:" + defaultVm.getPelvemexUuid());
        }

        record = UuidAssociation.getInstance().getUuidAssociation(compareToVm.getPelvemexUuid());
        if (record != null) {
            date2 = record.getUpdateTime();
        } else {
            tLogger.error("Cannot find Pelvemex uuid in UuidAssociation list while looking for latest synthetic VM:" + compareToVm.getPelvemexUuid());
        }

        if (date1 == null || date2 == null) {
            return defaultVm;
        }

        return date1.compareTo(date2) > 0 ? defaultVm : compareToVm;
    }

    /**
     * Use TPS specific UUID to retrieve a VM.  If there is an SRM replica of this VM,
     * and the primary is down, we will see *both* the primary and the replica blended
     * into a single VM.
     * @param uuid the Pelvemex UUID of this VM (or the VMware UUID if no virtualization appliance is being used)
     * @return VM or null if not found
     */
    public VirtualMachine aggregatedVirtualMachineByUuid(String uuid)
    {
        // The base lookup already prefers a live copy, and only a non-synthetic result gets
        // synthetic copies merged into it.
        VirtualMachine vm = virtualMachineByUuid(uuid);
        if (vm != null) {
            if (!vm.syntheticType().displayAsSynthetic()) {
                // Do not add additional aggregated VMs to a live VM
                PelvemexVirtualMachine aggregatedVM = PelvemexVirtualMachine.wrap(vm);
                // syntheticManagers() returns a copy, so this loop runs without holding
                // managerMapLock.
                for (VirtualMachineManager syntheticVMM : syntheticManagers()) {
                    VirtualMachineManager realManager = syntheticVMM;
                    // A shim is compared through the real manager it wraps, so synthetic copies
                    // that come from the same hypervisor as vm are skipped.
                    if (syntheticVMM instanceof ShimVirtualMachineManager)
                    {
                        realManager = ((ShimVirtualMachineManager) syntheticVMM).getRealManager();
                    }
                    if (realManager != null && realManager.equals(vm.manager()))
                    {
                        // don't add VMs from the same live hypervisor in
                        continue;
                    }
                    VirtualMachine syntheticVM = syntheticVMM.virtualMachineByUuid(uuid);
                    if (syntheticVM != null) {
                        try {
                            // A failed merge is logged and the previous aggregate is kept, so the
                            // result still holds the live VM and any earlier merges.
                            aggregatedVM = PelvemexVirtualMachine.aggregate(aggregatedVM, syntheticVM);
                        } catch (CannotAggregateException e) {
                            tLogger.warn("Attempt to aggreggate vms for uuid: " + uuid + " does not succeed. Error - " + e.toString());
                        }
                    }
                }
                return aggregatedVM;
            } else {
                // A synthetic-only result is returned unwrapped, after cleanupUuid has checked its
                // UUID association.
                cleanupUuid(vm);
            }
        }
        return vm;
    }

    protected void cleanupUuid(VirtualMachine vm) {
        if (vm != null) {
            String oPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vm.uuid());
            // This acts only when the instance UUID is already associated with a different,
            // non-blank Pelvemex UUID. The old association is removed first and then replaced by one
            // tying the VM's own Pelvemex UUID to its instance UUID. The file id list is copied, and
            // a null list becomes an empty one.
            if (StringUtils.isNotBlank(oPelvemexUuid) && !oPelvemexUuid.equals(vm.getPelvemexUuid())) {
                List<Long> fileIds = CollectionUtils.isEmpty(vm.getFileIds()) ? new ArrayList<Long>() : new ArrayList<Long>(vm.getFileIds());
                UuidAssociation.UuidAssocRecord rec = new UuidAssociation.UuidAssocRecord(vm.getPelvemexUuid(), vm.uuid(), fileIds, UuidAssociation.UuidAssocRecord.GenerationType.SNAPSHOT_SERVICE);
                try {
                    // If the removal throws IOException, the update is skipped and the old
                    // association stays in place; both calls use the VM's subdir.
                    getUuidAssociation().removeUuidAssociation(oPelvemexUuid, vm.getSubdir());
                    getUuidAssociation().updateUuidAssociation(rec, vm.getSubdir());
                } catch (IOException e) {
                    tLogger.error("Failed to update UUID association for " + vm.uuid() + ": " + Log.backtrace(e));
                }
            }
        }
    }

    /**
     * Protected accessor used by cleanupUuid, which a subclass can override to supply another
     * UuidAssociation; other methods here call UuidAssociation.getInstance() directly.
     */
    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    /**
     * Returns the VM only when the preferred copy is live; a synthetic-only match gives null, as
     * does no match at all.
     */
    public VirtualMachine liveVirtualMachineByUuid(String uuid)
    {
        VirtualMachine vm = virtualMachineByUuid(uuid);
        if (vm != null && vm.syntheticType().isLiveVM()) {
            return vm;
        } else {
            return null;
        }
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines()
    {
        // Keyed by instance UUID, so if two real managers report the same UUID, the later one in
        // iteration order overwrites the earlier.
        Map<String, PelvemexVirtualMachine> out = new HashMap<String, PelvemexVirtualMachine>();
        for (VirtualMachineManager vmm : realManagers()) {
            Collection<VirtualMachine> vmsOfAVmm = new ArrayList<VirtualMachine>();
            try {
                // On failure vmsOfAVmm keeps its empty list, so that manager contributes nothing.
                vmsOfAVmm = vmm.allVirtualMachines();
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            for (VirtualMachine vm : vmsOfAVmm) {
                out.put(vm.uuid(), PelvemexVirtualMachine.wrap(vm));
            }
        }

        for (VirtualMachineManager vmm : syntheticManagers()) {
            VirtualMachineManager.Type type = vmm.getType();
            // Replication, shared-disk, OpenStack and simulator managers are refreshed on this
            // call before they are listed; other synthetic managers are listed from their current
            // state. A refresh error is logged and the listing is still used.
            if (VirtualMachineManager.Type.REPLICATION == type ||
                    VirtualMachineManager.Type.SHAREDDISK == type ||
                    VirtualMachineManager.Type.OPENSTACK == type ||
                    vmm instanceof SimVirtualMachineManagerBase) {
                try {
                    vmm.refresh();
                } catch (VirtualMachineManager.RefreshError e) {
                    tLogger.error("Error while refreshing " + vmm.managerName() + ". " + Log.backtrace(e));
                }
            }
            Collection<VirtualMachine> vmsOfASynVmm = vmm.allVirtualMachines();
            // Hands the map and this manager's VMs to PelvemexVirtualMachine.aggregate only after
            // all real managers have filled the map.
            PelvemexVirtualMachine.aggregate(out, vmsOfASynVmm);
        }
        // A new list is built, and the GC tracking sees exactly the VMs returned to the caller.
        Collection<VirtualMachine> finalList = new ArrayList<VirtualMachine>(out.values());
        // Note UUIDs of persisted vms for GC service
        UuidGarbageCollectionService.getInstance().trackVisits(finalList);
        return finalList;
    }

    @Override
    public void refresh()
    {
        try {
            // Everything sits inside one try, so any Throwable is logged and the timer is still
            // stopped and logged in finally.
            refreshTimer.start();
            Collection<Hypervisor> allHypervisors = sortedAllHypervisors();
            // Threads are capped at the hypervisor count. For example, 3 hypervisors with the
            // default cap of 10 gives 3 threads, while 25 hypervisors gives 10 threads and the
            // other tasks queue.
            int maxThreads = Constants.getAsInt("pelvemex.vm.hypervisormultiplexor.refresh.max.threads", 10);
            if (allHypervisors.size() < maxThreads) {
                maxThreads = allHypervisors.size();
            }
            tLogger.debug("max threads: " + maxThreads);
            // clear rsvd disk cache
            HyperVVirtualMachineManager.rsvdDiskToVM.clear();

            // With no hypervisors nothing is run; Executors.newFixedThreadPool would reject a pool
            // size of 0.
            if (maxThreads > 0) {
                Collection<RefreshFutureTask<Boolean>> futureTasks = new ArrayList<RefreshFutureTask<Boolean>>();
                ExecutorService executor = Executors.newFixedThreadPool(maxThreads,
                        new NamedThreadFactory("RefreshScheduler-executor"));
                // The list is read again here, so a hypervisor added after the size was taken
                // still gets a task, on the pool size chosen earlier.
                for (Hypervisor h : sortedAllHypervisors()) {
                    RefreshFutureTask<Boolean> task =
                            new RefreshFutureTask<Boolean>(new HypervisorRefreshTask(h), h.manager.managerName());
                    futureTasks.add(task);
                    executor.execute(task);
                }
                int timeoutInSeconds = Constants.getAsInt("pelvemex.vm.hypervisormultiplexor.refresh.timeout.seconds", 600);
                try {
                    tLogger.info("refresh await(), timeout(secs): " + timeoutInSeconds);
                    // shutdown() lets the queued tasks finish but accepts no new ones;
                    // awaitTermination then blocks for up to the timeout, 600 seconds by default.
                    executor.shutdown();
                    boolean status = executor.awaitTermination(timeoutInSeconds, TimeUnit.SECONDS);
                    // On timeout the unfinished tasks are only reported by name, not cancelled, so
                    // they keep running in the pool's threads.
                    if (!status) {
                        List<String> notFinishManagers = new ArrayList<String>();
                        for (RefreshFutureTask<Boolean> task : futureTasks) {
                            if (!task.isDone()) {
                                notFinishManagers.add(task.toString());
                            }
                        }
                        Log.log(Log.Message.VCACHE_REFRESH_TIMEOUT, notFinishManagers);
                    }
                } catch (InterruptedException t) {
                    tLogger.debug("got interruption: ", t);
                    // Restores the interrupt flag so that callers up the stack can see it.
                    Thread.currentThread().interrupt();
                } finally {
                    tLogger.info("refresh await() completes.");
                }
            }
        } catch (Throwable t) {
            tLogger.debug("got unexpected error: ", t);
        } finally {
            refreshTimer.stop();
            tLogger.info(refreshTimer.toString());
        }
    }

    /**
     * Returns a new list from allHypervisors() sorted by manager name, so "esx-a" comes before
     * "esx-b" and tasks are submitted in the same order on every pass.
     */
    Collection<Hypervisor> sortedAllHypervisors()
    {
        List<Hypervisor> hypervisors = allHypervisors();
        Collections.sort(hypervisors, new Comparator<Hypervisor>() {
            @Override
            public int compare(Hypervisor one, Hypervisor two) {
                // Sort by manager name so that the order is deterministic.
                return one.manager.managerName().compareTo(two.manager.managerName());
            }
        });
        return hypervisors;
    }
    /**
     * Refreshes the VM through the first manager that hosts it.
     * @param uuid the VM uuid
     * @return the latest copy of the VM, or null if no manager hosts it
     */
    @Override
    public VirtualMachine refreshVm( String uuid )
    {
        // The first manager whose lookup finds the VM is the one asked to refresh it; later
        // managers holding the same UUID are not consulted.
        for (VirtualMachineManager vmm : allManagers()) {
            VirtualMachine m = null;
            try {
                m = vmm.virtualMachineByUuid(uuid);
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            tLogger.debug2("vm:[" + m + "]; from manager: " + vmm.managerName());
            if (m != null) {
                tLogger.debug4("refreshing vm and returned the latest copy");
                return vmm.refreshVm( uuid );
            }
        }
        tLogger.debug("no manager found to host the vm:" + uuid);
        return null;
    }

    public VirtualMachineManager getManagerByUuid(String managerId)
    {
        // A blank or null managerId matches nothing and gives null.
        for (VirtualMachineManager vmm : allManagers()) {
            if (vmm != null && StringUtils.isNotBlank(managerId)) {
                if (managerId.equals(vmm.getHypervisorUuid())) {
                    return vmm;
                }
            }
        }
        return null;
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs (List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException
            {
        List<VirtualMachine> vmsRefreshed = new ArrayList<VirtualMachine>();

        if (CollectionUtils.isNotEmpty(instanceUuids))
        {
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = refreshVm(instanceUuid);
                // UUIDs that no manager hosts are left out, so the result can be shorter than the
                // input.
                if (vm != null) {
                    vmsRefreshed.add(vm);
                }
            }
            // The filesystem update receives every requested UUID, including those that were not
            // found, and its failure is logged without changing the returned list.
            try {
                FilesystemVmUtils.updateVmsOnFs(instanceUuids);
            } catch (Exception e) {
                tLogger.debug("Failed to update VMs on FS after individual VM refresh completion: " + Log.backtrace(e));
            }
        }
        return vmsRefreshed;
            }

    /**
     * The names each manager reports, which are also the map keys, because addHypervisor stores
     * each manager under managerName().
     */
    public List<String> getRealManagerNames()
    {
        List<String> managerNames = new ArrayList<String>();
        synchronized (managerMapLock) {
            Collection<Hypervisor> hs = managers.values();
            for (Hypervisor h : hs) {
                managerNames.add(h.manager.managerName());
            }
        }
        return managerNames;
    }

    @Override
    public VirtualMachineManager.SystemStats systemPerformance()
    {
        // Both performance methods gather disks through VirtualMachineUtil with this multiplexor
        // and average them; they differ only in which stats the iterator adapter reads from each
        // disk.
        Collection<VirtualDisk> allVirtualDisks = VirtualMachineUtil.allVirtualDisks(this);
        return averageOverDisks(new DiskPerformanceIterator(allVirtualDisks.iterator()));
    }

    @Override
    public VirtualMachineManager.SystemStats currentSystemPerformance()
    {
        Collection<VirtualDisk> allVirtualDisks = VirtualMachineUtil.allVirtualDisks(this);
        return averageOverDisks(new DiskCurrentPerformanceIterator(allVirtualDisks.iterator()));
    }

    @Override
    public List<String> getCustomizationSpecNames()
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    @Override
    public Throwable[] cutomizeClones( String specName, String[] vmIDs )
    {
        throw new UnsupportedOperationException("don't use me");
    }

    // given a uuid, find the manager hosting the VM
    // XXX does this make sense for synthetic VMs
    @Override
    public VirtualMachineManager getManagerForVM(String uuid)
    {
        // Same search order as virtualMachineByUuid, but the first manager holding any copy wins,
        // whether synthetic or not.
        for (VirtualMachineManager vmm : allManagers()) {
            VirtualMachine m = null;
            try {
                m = vmm.virtualMachineByUuid(uuid);
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            if (m != null) {
                return vmm;
            }
        }

        tLogger.warn("manager for uuid:" + uuid + " not found");
        return null;
    }

    /**
     * getRealManagersForVM: Looks in the real managers for VMs with the given uuid.
     * @param uuid the vm instance uuid to look for.
     * @return the real managers which have a VM with this uuid.
     */
    public Collection<VirtualMachineManager> getRealManagersForVM(String uuid)
    {
        // A set, so each real manager appears once; failed lookups are logged and skipped.
        Set<VirtualMachineManager> result = new HashSet<VirtualMachineManager>();
        for (VirtualMachineManager vmm : realManagers()) {
            VirtualMachine m = null;
            try {
                m = vmm.virtualMachineByUuid(uuid);
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            if (m != null) {
                result.add(vmm);
            }
        }

        return result;
    }

    public Collection<VirtualMachineManager> getRealManagers(VirtualMachineManager.Type type)
    {
        Set<VirtualMachineManager> result = new HashSet<VirtualMachineManager>();
        for (VirtualMachineManager vmm : realManagers()) {
            // A null type selects every real manager. A shim is replaced by the manager it wraps,
            // and the set drops repeats.
            if (type == null || vmm.getType() == type)
            {
                if (vmm instanceof ShimVirtualMachineManager)
                {
                    result.add(((ShimVirtualMachineManager)vmm).getRealManager());
                }
                else
                {
                    result.add(vmm);
                }
            }
        }

        return result;
    }

    @Override
    public VirtualMachineManager getMangerByName(String name)
    {
        // Exact, case-sensitive match on managerName(), real managers first and then synthetic
        // ones; a null name matches nothing and gives null.
        for (VirtualMachineManager vmm : allManagers()) {
            if (vmm.managerName().equals(name)) {
                return vmm;
            }
        }
        return null;
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    @Override
    public CloneResult importClones(
            String baseVmId, String configFileName, String[] cloneNames, String[] vmIds, CloneDestParam dest,
            boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception
            {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
            }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception
    {
        // this should be avoided...
        throw new UnsupportedOperationException("don't use me");
    }

    /**
     * Flat copy of one hypervisor's details for XStream; the scheduler is included, but three of
     * its fields are omitted below.
     */
    static class HypervisorJsonDump
    {
        public String _name;
        public String displayName;
        public HypervisorType type;
        public RefreshScheduler scheduler;
        public String otherConfigs;
    };

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException
    {
        // Each hypervisor is written as its own JSON object followed by a newline, rather than as
        // one array.
        File indexFile = new File(outputDirectory, "hypervisors.json");
        XStream stream = new XStream(new JettisonMappedXmlDriver());
        FileOutputStream out = new FileOutputStream(indexFile);

        ArrayList<HypervisorJsonDump> copies = new ArrayList<HypervisorJsonDump>();
        ArrayList<VirtualMachineManager> managerList = new ArrayList<VirtualMachineManager>();
        try {
            // Only the copying happens under the lock; serialization and the per-manager dumps run
            // after it is released.
            synchronized (managerMapLock) {
                for (String k : managers.keySet()) {
                    HypervisorJsonDump dump = new HypervisorJsonDump();
                    Hypervisor h = managers.get(k);
                    dump.type = h.manager.getHypervisorType();
                    dump._name = k;
                    dump.displayName = h.manager.displayName();
                    dump.scheduler = h.scheduler;
                    dump.otherConfigs = h.manager.getOtherConfigs();
                    copies.add(dump);
                    managerList.add(h.manager);
                }
                for (VirtualMachineManager syntheticMgr : syntheticManagers) {
                    managerList.add(syntheticMgr);
                }
            }

            // The scheduler's timer, manager and executor fields are left out of the output.
            stream.alias("hypervisor", HypervisorJsonDump.class);
            stream.omitField(RefreshScheduler.class, "timer");
            stream.omitField(RefreshScheduler.class, "manager");
            stream.omitField(RefreshScheduler.class, "executor");

            for (HypervisorJsonDump dump : copies) {
                stream.toXML(dump, out);
                out.write('\n');
            }
        } catch (Exception ex) {
            tLogger.debug(ex.toString());
            // Without append, this FileWriter truncates hypervisors.json, so the error text
            // replaces any partial output.
            FileWriter fw = new FileWriter(new File(outputDirectory,"hypervisors.json"));
            fw.write("Uncaught exception: " + ex.toString() + "\n");
            fw.close();
        } finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ex) {
                    tLogger.debug(ex.toString());
                }
            }
        }

        FileWriter fileWriter = null;
        // Written by dumpVmNameUuidMapToJson; on failure the error text is appended to whatever
        // had been written.
        File vmUuidNameMapFile = new File(outputDirectory + "/" + "vmUuidNameMap.json");
        try {
            dumpVmNameUuidMapToJson(vmUuidNameMapFile);
        } catch (Throwable ex) {
            tLogger.debug(Log.backtrace(ex));
            try {
                fileWriter = new FileWriter(vmUuidNameMapFile, true);
                fileWriter.write("Uncaught exception: " + ex.toString() + "\n");
            } catch (IOException e) {
                tLogger.debug(Log.backtrace(e));
            } finally {
                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    tLogger.debug(Log.backtrace(e));
                }
            }

        }


        // Every real and synthetic manager dumps into its own subdirectory, even when the
        // hypervisors.json step failed.
        for (VirtualMachineManager m : managerList) {
            String name = m.managerName();
            name = name.replaceAll("\\s+", "_"); // trying to get this on linux...
            name = name.replaceAll("http://", "");
            name = name.replaceAll("https://", "");

            File subdir = new File(outputDirectory, name);
            subdir.mkdirs();
            m.dumpToJson(subdir, reason);
        }
    }

    /**
     * Builds the JSON array by hand: a comma goes before every record but the first, and each
     * record is one object with sample_ts, vcenter_uuid and name. With no records the file holds
     * only the two brackets and two newlines.
     */
    protected void dumpVmNameUuidMapToJson(File vmUuidNameMapFile) throws IOException, JSONException {
        Collection<VmNameUuidRecord> allVmNameUuidMapRecords = vmNameUuidTracker.getAllRecords();

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(vmUuidNameMapFile);
            fileWriter.write("[\n");
            boolean isFirstRecord = true;
            for (VmNameUuidRecord record : allVmNameUuidMapRecords) {
                if (! isFirstRecord) {
                    fileWriter.write(",\n");
                } else {
                    isFirstRecord = false;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sample_ts", record.getSampleTs());
                jsonObject.put("vcenter_uuid", record.getVmInstanceUuid());
                jsonObject.put("name", record.getVmName());

                fileWriter.write(jsonObject.toString());
            }

            fileWriter.write("\n]");
        } finally {
            if (fileWriter != null) {
                try {
                    // Errors on close are swallowed so they cannot replace an exception thrown
                    // while writing.
                    fileWriter.close();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    public boolean isCustomizationSpecSupported(String specName)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The copy is taken under managerMapLock, so callers iterate without the lock and are not
     * affected by a concurrent add or remove.
     */
    @VisibleForTesting
    public Collection<VirtualMachineManager> realManagers()
    {
        ArrayList<VirtualMachineManager> vmms = new ArrayList<VirtualMachineManager>();
        synchronized (managerMapLock) {
            Collection<Hypervisor> hs = managers.values();
            for (Hypervisor h : hs) {
                vmms.add(h.manager);
            }
        }
        return vmms;
    }

    /**
     * Returned as a new list made under the lock, like realManagers().
     */
    public Collection<VirtualMachineManager> syntheticManagers()
    {
        synchronized (managerMapLock) {
            return new ArrayList<VirtualMachineManager>(syntheticManagers);
        }
    }

    /**
     * Real managers come first, in no fixed order among themselves, then synthetic managers in the
     * order they were added; first-hit lookups rely on this to favor real managers.
     */
    public Collection<VirtualMachineManager> allManagers()
    {
        ArrayList<VirtualMachineManager> vmms = new ArrayList<VirtualMachineManager>();
        synchronized (managerMapLock) {
            Collection<Hypervisor> hs = managers.values();
            for (Hypervisor h : hs) {
                vmms.add(h.manager);
            }
            vmms.addAll(syntheticManagers);
        }
        return vmms;
    }

    /**
     * Returns null for an unknown name; otherwise the stored manager is cast to a shim and its
     * real manager is returned.
     */
    public VirtualMachineManager getVirtualMachineMachineByName(String managerName)
    {
        if (!managers.containsKey(managerName)) {
            return null;
        }
        return ((ShimVirtualMachineManager)managers.get(managerName).manager).getRealManager();
    }

    /**
     * A copy, so the start, stop and reschedule loops run outside the lock.
     */
    private List<Hypervisor> allHypervisors()
    {
        synchronized (managerMapLock) {
            return new ArrayList<Hypervisor>(managers.values());
        }
    }

    /**
     * Adapts a disk iterator into a stats iterator, so averageOverDisks reads each disk's
     * diskPerformance() one at a time.
     */
    private class DiskPerformanceIterator implements Iterator<VirtualDisk.DiskStats>
    {
        protected Iterator<VirtualDisk> base;

        public DiskPerformanceIterator(Iterator<VirtualDisk> i)
        {
            base = i;
        }

        @Override
        public boolean hasNext()
        {
            return base.hasNext();
        }

        @Override
        public VirtualDisk.DiskStats next() throws NoSuchElementException
        {
            VirtualDisk d = base.next();
            return d.diskPerformance();
        }

        @Override
        public void remove() throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Same walk over the disks, but reads currentDiskPerformance() for each one.
     */
    private class DiskCurrentPerformanceIterator extends DiskPerformanceIterator
    {
        public DiskCurrentPerformanceIterator(Iterator<VirtualDisk> i)
        {
            super(i);
        }

        @Override
        public VirtualDisk.DiskStats next() throws NoSuchElementException
        {
            VirtualDisk d = base.next();
            return d.currentDiskPerformance();
        }
    }

    /**
     * Sums latencies and op counts over all disks, then divides total latency by total ops. For
     * example, read latency 30 and write latency 10 over 3 reads and 1 write gives 40 / 4 = 10.
     */
    private VirtualMachineManager.SystemStats averageOverDisks(Iterator<VirtualDisk.DiskStats> i)
    {
        VirtualDisk.DiskStats total = new VirtualDisk.DiskStats();
        while (i.hasNext()) {
            VirtualDisk.DiskStats s = i.next();
            total.readLatency += s.readLatency;
            total.writeLatency += s.writeLatency;
            total.readOps += s.readOps;
            total.writeOps += s.writeOps;
        }

        VirtualMachineManager.SystemStats result = new VirtualMachineManager.SystemStats();
        // With no ops the division is skipped, and averageLatency keeps the value a new
        // SystemStats starts with.
        if (total.readOps + total.writeOps > 0) {
            // average is rounded for now
            result.averageLatency = (total.readLatency + total.writeLatency) / (total.readOps + total.writeOps);
        }

        return result;
    }

    // SINGLETON CONSTRUCTOR
    private static HypervisorMultiplexor theInstance;

    /**
     * Creates the shared instance lazily; synchronized so that concurrent first calls build only
     * one.
     */
    public static synchronized HypervisorMultiplexor getInstance()
    {
        if (theInstance == null) {
            theInstance = new HypervisorMultiplexor();
        }
        return theInstance;
    }

    /*
     * This method is intended for tests only and allows replacing HypervisorMultiplexor instance with test one. Keep in
     * mind that this method will replace it globally.
     */
    public static void setInstanceForTest(HypervisorMultiplexor hm)
    {
        theInstance = hm;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName)
    {
        // An unknown name gives an empty list rather than null.
        List<CloneDest> result = new ArrayList<CloneDest>();
        VirtualMachineManager vmm = getMangerByName(managerName);
        if (vmm != null) {
            result.addAll(vmm.getCloneDestinations(managerName));
        }
        return result;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid)
    {
        // Delegates to whichever manager getManagerForVM finds first; null if none hosts the VM.
        VirtualMachineManager vmm = getManagerForVM(vmUuid);
        if (vmm != null) {
            return vmm.getPreferredCloneDestination(vmUuid);
        }
        return null;
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid)
    {
        // Unlike virtualMachineByUuid, every copy is kept, one per manager that has it; lookup
        // failures are logged and skipped.
        Collection<VirtualMachine> allVMs = new ArrayList<VirtualMachine>();
        for (VirtualMachineManager vmm : allManagers()) {
            VirtualMachine m = null;
            try {
                m = vmm.virtualMachineByUuid(uuid);
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            if (m != null) {
                allVMs.add(m);
            }
        }
        return allVMs;
    }

    public Collection<VirtualMachine> allNonLiveVirtualMachinesByUuid(String uuid)
    {
        Collection<VirtualMachine> allVMs = new ArrayList<VirtualMachine>();
        // Only synthetic managers are searched, and a manager that throws is not caught here, so
        // the exception reaches the caller.
        for (VirtualMachineManager vmm : syntheticManagers()) {
            VirtualMachine m = vmm.virtualMachineByUuid(uuid);
            if (m != null) {
                allVMs.add(m);
            }
        }
        return allVMs;
    }

    @Override
    public VirtualMachineManager.Type getType() {
        return VirtualMachineManager.Type.HYPERVISORMULTIPLEXOR;
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        // Seeds each shim manager that has no cached VMs from persistentVMcache, then drops the
        // cache, then refreshes every hypervisor on this thread, and finally refreshes the name
        // tracker. A PersistenceException for one manager is logged and the loop goes on.
        if (type == EventType.SNAPSHOT_INVENTORY_READY) {
            // Snapshot inventory is ready, and we have successively cached machines from Replica manager, let us quickly refresh the
            // VMs from real managers.
            tLogger.info("Snapshot inventory is build, let us refresh VM list from real VMMs");
            for (VirtualMachineManager vmm : allManagers()) {
                try {
                    loadVmPersistentRecordIfRealManagerNotReady(vmm);
                } catch (PersistenceException e) {
                    Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, Log.backtrace(e));
                }
            }
            // Cleared only after every shim has had its chance to load, since the load reads this
            // cache; later loads find no entry for their name.
            persistentVMcache.clear();
            refresh();
            vmNameUuidTracker.refresh();
        } else if (type == EventType.VM_CONFIG_CHANGED) {
            Object eventData = event.getUserData();
            onVmConfigChanged(eventData);
        } else if (type == EventType.COLLECTOR_FINISHED) {
            // Shim VM records are persisted on every collector pass, while the seeding below
            // repeats only until it first succeeds.
            persistVmRecords();
            if (!shimManagersReady.get()) {
                try {
                    for (VirtualMachineManager vmm : allManagers()) {
                        loadVmPersistentRecordIfRealManagerNotReady(vmm);
                    }
                    // Published before the flag is set. If loading throws for any manager, the
                    // loop stops, nothing is published, and the next COLLECTOR_FINISHED tries
                    // again.
                    EventService.getInstance().publish(new Event(EventType.SHIM_VM_MANAGER_READY, null, EventPriority.HIGH));
                    shimManagersReady.set(true);
                } catch (PersistenceException e) {
                    Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, Log.backtrace(e));
                }
            }
        } else if (type == EventType.DATA_IPS_CHANGED) {
            // Only schedules refreshes and returns without waiting for them.
            refreshInBackground();
        }
    }


    /**
     * Non-shim managers, and shims whose cache already holds VMs, are left alone. The shim
     * receives this manager's entry from persistentVMcache, which is null if it was never loaded,
     * its load failed, or the cache has been cleared.
     */
    void loadVmPersistentRecordIfRealManagerNotReady(VirtualMachineManager vmm) throws PersistenceException {
        // The assert runs only when assertions are enabled; otherwise a null vmm fails the
        // instanceof check and nothing happens.
        assert (vmm != null) : "VMM is null";
        // For real VM Manager, we need to load from database
        // We are assuming shimVMM will always be updated through collector from real VM Manager
        if (vmm instanceof ShimVirtualMachineManager) {
            ShimVirtualMachineManager manager = (ShimVirtualMachineManager) vmm;
            if (MapUtils.isEmpty(manager.getShimVmCache())) {
                manager.loadVmPersistentRecordIfRealManagerNotReady(persistentVMcache.get(vmm.managerName()));
            }
        }
    }

    @Override
    public List<Datastore> getAllDatastores() {
        List<Datastore> allDatastores = new ArrayList<Datastore>();
        // Datastores come from real hypervisors only, since synthetic managers are not asked. Null
        // lists are skipped, and duplicates across managers are kept.
        for (Hypervisor vmm : allHypervisors()) {
            List<Datastore> allDs = vmm.manager.getAllDatastores();
            if (allDs != null) {
                allDatastores.addAll(allDs);
            }
        }
        return allDatastores;
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        // The first real hypervisor that reports the name wins.
        for (Hypervisor vmm : allHypervisors()) {
            Datastore ds = vmm.manager.getDatastoreByName(dsName);
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return null;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // cannot aggregate, punt
        return null;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId)
    {
        List<CloneDest> result = new ArrayList<CloneDest>();
        VirtualMachineManager vmm = getMangerByName(managerName);
        if (vmm != null) {
            result.addAll(vmm.getCloneDestinations(managerName, datastoreId));
        }
        return result;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        VirtualMachineManager vmm = getManagerForVM(vmUuid);
        if (vmm != null) {
            return vmm.getPreferredCloneDestination(vmUuid, datastoreId);
        }
        return null;
    }

    @Override
    public void onVmConfigChanged(Object eventData) {
        // Null event data is ignored; otherwise every manager, real and synthetic, receives the
        // same object.
        if (eventData != null) {
            for (VirtualMachineManager vmMgr : allManagers()) {
                vmMgr.onVmConfigChanged(eventData);
            }
        }
    }

    public List<String> getAllLiveVirtualMachinePelvemexUuids()
    {
        List<String> instanceUuids = new ArrayList<String>();
        // Calls allVirtualMachines() afresh, so some synthetic managers are refreshed and visits
        // are recorded with the GC service along the way.
        Collection<VirtualMachine> allVms = allVirtualMachines();
        for (VirtualMachine vm : allVms) {
            // Only VMs whose snapshots are not orphaned are kept. Their Pelvemex UUIDs are returned
            // in the same order as the filtered instance UUIDs.
            if (!vm.syntheticType().areSnapshotsOrphaned()) {
                instanceUuids.add(vm.uuid());
            }
        }
        List<String> pelvemexUuids = new ArrayList<String>();
        for (String instanceId : instanceUuids) {
            pelvemexUuids.add(UuidAssociation.getInstance().getPelvemexUuid(instanceId));
        }
        return pelvemexUuids;
    }

    public List<String> getAllVirtualMachineInstanceUuids()
    {
        List<String> instanceUuids = new ArrayList<String>();
        // Same merged list and side effects as allVirtualMachines(), with no liveness filter, in
        // its iteration order.
        Collection<VirtualMachine> allVms = allVirtualMachines();
        for (VirtualMachine vm : allVms) {
            instanceUuids.add(vm.uuid());
        }
        return instanceUuids;
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return new ArrayList<VirtualDisk>();
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        return Collections.emptyList();
    }

    @Override
    public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException {
        // The action goes to the preferred copy: a live VM if any real manager has one, otherwise
        // the latest synthetic copy.
        VirtualMachine vm = virtualMachineByUuid(instanceUuid);
        if (vm != null) {
            vm.powerOn();
            return;
        }
        throw new VirtualMachineOperationException("Failed to find virtual machine");
    }

    @Override
    public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException {
        // Same lookup as powerOnVm; an unknown UUID raises VirtualMachineOperationException.
        VirtualMachine vm = virtualMachineByUuid(instanceUuid);
        if (vm != null) {
            vm.powerOff();
            return;
        }
        throw new VirtualMachineOperationException("Failed to find virtual machine");
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        VirtualMachine vm = virtualMachineByUuid(instanceUuid);
        if (vm != null) {
            vm.removeFromInventory();
            return;
        }
        throw new VirtualMachineOperationException("Failed to find virtual machine: " + instanceUuid);
    }

    /**
     * Every VM's manager must be ready before liveness is checked; an empty collection passes both
     * checks and gives true. The asserts run only when assertions are enabled.
     */
    public boolean isVmsReady(Collection<VirtualMachine> vms) {
        assert (vms != null) : "vms is invalid.";
        for (VirtualMachine vm : vms) {
            VirtualMachineManager vmm = vm.manager();
            assert (vmm != null) : "vmm is null for " + vm.name();
            if (!vmm.ready()) {
                tLogger.debug("vmm is not ready: " + vmm.managerName());
                return false;
            }
        }

        return isVmsLive(vms);
    }

    public boolean isVmsLive(Collection<VirtualMachine> vms) {
        assert (vms != null) : "vms is invalid.";
        for (VirtualMachine vm : vms) {
            if (!vm.syntheticType().isLiveVM()) {
                return false;
            }
        }

        return true;
    }

    /**
     * UUIDs with no match are dropped, so the result may be shorter than the list passed in.
     */
    public Collection<VirtualMachine> allVirtualMachinesByUuid(List<String> instanceUuids) throws VirtualMachineOperationException {
        List<VirtualMachine> result = new ArrayList<VirtualMachine>();
        for (String instanceUuid : instanceUuids) {
            VirtualMachine vm = virtualMachineByUuid(instanceUuid);
            if (vm != null) {
                result.add(vm);
            }
        }

        return result;
    }

    /**
     * The first synthetic manager of SNAPSHOT type, or null if none has been added.
     */
    public VirtualMachineManager getSnapshotVirtualMachineManager() {
        for (VirtualMachineManager manager : syntheticManagers) {
            if (VirtualMachineManager.Type.SNAPSHOT == manager.getType()) {
                return manager;
            }
        }
        return null;
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles)
            throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseResources(boolean deleteVMs) {
        throw new UnsupportedOperationException();
    }


    @Override
    public VirtualMachineManager getRealManagerByName(String name) {
        // Resolves the name among all managers. Only a shim gives a result, its wrapped real
        // manager; any other match gives null.
        VirtualMachineManager shimManager = getMangerByName(name);
        if (shimManager != null && shimManager instanceof ShimVirtualMachineManager) {
            return ((ShimVirtualMachineManager) shimManager).getRealManager();
        } else {
            return null;
        }
    }

    @Override
    public VirtualMachineManager getRealManagerForVM(String uuid) {
        // Uses the first manager holding the VM, so a non-shim first match gives null even if a
        // shim later in the order also holds it.
        VirtualMachineManager shimManager = getManagerForVM(uuid);
        if (shimManager != null && shimManager instanceof ShimVirtualMachineManager) {
            return ((ShimVirtualMachineManager) shimManager).getRealManager();
        } else {
            return null;
        }
    }

    public void persistVmRecords() {
        PhaseTimer timer = new PhaseTimer(tLogger, "PersistVmRecords");
        timer.nextPhase("prepare records");
        List<BatchInsertableDataPoint> vmRecords = Lists.newArrayList();
        // One timestamp, taken once, is the generation for every record persisted in this pass.
        long generation = System.currentTimeMillis();
        for (VirtualMachineManager manager : allManagers()) {
            // Only shim managers contribute records, each building its list for the shared
            // generation.
            if (manager instanceof ShimVirtualMachineManager) {
                List<BatchInsertableDataPoint> managerVmRecords =
                        ((ShimVirtualMachineManager) manager).shimVmsToPersist(generation);
                if (CollectionUtils.isNotEmpty(managerVmRecords)) {
                    vmRecords.addAll(managerVmRecords);
                }
            }
        }

        timer.nextPhase("insert records");
        if (CollectionUtils.isNotEmpty(vmRecords)) {
            tLogger.debug(vmRecords.size() + " vm records to insert into database");
            int batchSize = 0;
            try {
                // Insert a % of max per model value
                int maxVms = Constants.getPerModelAsInt("pelvemex.max.vms.supported");
                int batchInsertFactorPercent = Constants.getAsInt("com.pelvemex.vm.persistent.batch.insert.factor.percent", 10);
                // For example, a model limit of 2000 VMs at the default 10 percent gives batches
                // of 200. If either lookup throws, batchSize stays 0 and is passed on as it is.
                batchSize = (maxVms * batchInsertFactorPercent) / 100;
            } catch (Throwable t) {
                tLogger.debug("failed to find max # of vm." );
            }
            DatabaseTransaction.doBatchInsert(vmRecords, "vm_persistent", false, batchSize, Log.Message.STATS_INSERT_VM_PERSISTENT_RECORDS_FAILED);
        }
        timer.done();
    }

    /**
     * FutureTask that reports its manager name from toString(), which is what the timeout log in
     * refresh() collects.
     */
    class RefreshFutureTask<V> extends FutureTask<V> {
        String managerName;
        public RefreshFutureTask(Callable<V> callable, String managerName) {
            super(callable);
            this.managerName = managerName;
        }

        @Override
        public String toString() {
            return managerName;
        }
    }

    @Override
    public boolean isConnected() {
        // Every manager, real and synthetic, must report connected; with no managers the answer is
        // true.
        for (VirtualMachineManager vmm : allManagers()) {
            if (!vmm.isConnected()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getVmNameByInstanceUuid( String instanceUuid ) {
        return vmNameUuidTracker.getVmNameByInstanceUuid(instanceUuid);
    }

    @Override
    public void refreshVmNameUuidTracker() {
        vmNameUuidTracker.refresh();
    }

    /**
     * Loads the persistent VM records of all real managers from the database into the cache and refreshes
     * the VM name/UUID tracker from them.
     */
    @Override
    public Map<String /* manager name */, Map<String /* vmUuid */, VirtualMachine>> loadAllVmPersistentRecordsAndRefreshVmNameUuidTracker() {
        // We create a complete new tracker here from cached deleted vms
        // this will handle vm renaming from vcenter
        vmNameUuidTracker.refreshFromDeletedVMs();
        // A new map replaces the old one, so a map returned by an earlier call is not changed by
        // this reload. A manager whose load throws is logged and gets no entry.
        persistentVMcache = new HashMap<String, Map<String, VirtualMachine>>();
        for (VirtualMachineManager realVmManager : realManagers()) {
            try {
                Map<String, VirtualMachine> persistentVMs = VirtualMachineManagerUtil.loadPersistentVm(
                        realVmManager.managerName(), tLogger);
                persistentVMcache.put(realVmManager.managerName(), persistentVMs);
                // The tracker takes each manager's records as they load, after it was rebuilt from
                // deleted VMs above.
                vmNameUuidTracker.refreshFromVMs(persistentVMs.values());
            } catch (Throwable ex) {
                Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, Log.backtrace(ex));
            }
        }
        return persistentVMcache;
    }

    @Override
    public void updateCredentials(String host, String username, String password) {
        // No-op for HypervisorMultiplexor
    }

    @Override
    public String relocateVm(VirtualMachine vm, String destination) throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        // delegates to the VM itself
        return vm.relocate(destination);
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus( final String pelvemexUuid, String instanceUuid, String taskInfo) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean cancelRelocateVm( String taskInfo) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHypervisorUuid() {
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    /**
     * Matches by scanning the managerName() of each entry; null when no hypervisor has that name.
     */
    public DelayLogThrottler getManagerRefreshLogThrottler( String managerName) {
        for (Hypervisor h : managers.values()) {
            if (h.manager.managerName().equals(managerName)) {
                return h.scheduler.getDelayLogThrotter();
            }
        }
        return null;
    }

    /**
     * A blank or null name returns null without touching the map.
     */
    public Hypervisor getHypervisorForManager(String managerName) {
        if (StringUtils.isNotBlank(managerName)) {
            return managers.get(managerName);
        }
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        List<ComputeResource> allComputeNodes = new ArrayList<ComputeResource>();
        // Uses getRealManagers(null), so a shim contributes its wrapped real manager and each
        // manager is asked once.
        for (VirtualMachineManager vmm : getRealManagers(null)) {
            Collection<ComputeResource> computeNodes = vmm.getComputeHosts();
            if (CollectionUtils.isNotEmpty(computeNodes)) {
                allComputeNodes.addAll(computeNodes);
            }
        }
        // Blank names sort first and compare equal to each other; the rest sort in String order,
        // so "", "hostA", "hostB".
        Collections.sort(allComputeNodes, new Comparator<ComputeResource>() {
            @Override
            public int compare(ComputeResource c1, ComputeResource c2) {
                if (StringUtils.isBlank(c1.getName())) {
                    if (StringUtils.isBlank(c2.getName())) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                if (StringUtils.isBlank(c2.getName())) {
                    return 1;
                }
                return c1.getName().compareTo(c2.getName());
            }
        });
        return allComputeNodes;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        List<ComputeResource> allComputeClusters = new ArrayList<ComputeResource>();
        for (VirtualMachineManager vmm : getRealManagers(null)) {
            Collection<ComputeResource> computeClusters = vmm.getComputeClusters();
            if (CollectionUtils.isNotEmpty(computeClusters)) {
                allComputeClusters.addAll(computeClusters);
            }
        }
        // Same ordering as getComputeHosts: blank names first, then by name.
        Collections.sort(allComputeClusters, new Comparator<ComputeResource>() {
            @Override
            public int compare(ComputeResource c1, ComputeResource c2) {
                if (StringUtils.isBlank(c1.getName())) {
                    if (StringUtils.isBlank(c2.getName())) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                if (StringUtils.isBlank(c2.getName())) {
                    return 1;
                }
                return c1.getName().compareTo(c2.getName());
            }
        });
        return allComputeClusters;
    }

    @Override
    public void setOtherConfigs(String otherConfigs) {
        // TODO - set the other configs for all vmms?
    }

    @Override
    public String getOtherConfigs() {
        // TODO - get the other configs for all vmms
        return null;
    }
}
