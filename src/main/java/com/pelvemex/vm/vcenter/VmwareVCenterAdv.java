/*
 * Keeps one vCenter's virtual machine cache current through a property collector thread and can
 * refresh either all VMs or a single one. A full refresh() starts the collector thread if needed,
 * asks it for a full sync, waits for the updates to arrive, and then waits again until
 * refreshVmsInBatches or markFullRefreshComplete raises the completion flag under
 * fullRefreshCompleteLock. Incremental vCenter events run as VmwareEventHandler tasks on a fixed
 * thread pool, and a read/write lock keeps submissions apart from the purge done before a full
 * VM-list refresh. Next to the VM map it keeps a MOR-to-instance-uuid map and datacenter,
 * datastore, host and VM relation maps; refreshVm and cleanupVmFromInventory update some of these,
 * and dumpToJson writes them all out for diagnostics.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.event.EventType;
import com.pelvemex.job.JobService;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.util.vmware.PropertyCollectorThread;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VmFileFlags;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertySpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class provides 2 refresh methods, refresh all the VMs and refresh one specific VM.
 *
 */
public class VmwareVCenterAdv extends VmwareVCenter
{
    /**
     * Batch size that refreshVmsInBatches passes to vcc.queryVmsInBatches. It is read once at
     * class load from configuration and defaults to 500.
     */
    private static final int VM_REFRESH_BATCH_SIZE = Constants.getAsInt("pelvemex.vCenter.refresh.vm.batch.size", 500);
    /**
     * Serializes refresh(), so only one full sync is requested and awaited at a time.
     */
    private final Object refreshLock = new Object();
    /**
     * Monitor for the handshake in which refresh() waits on it, while refreshVmsInBatches and
     * markFullRefreshComplete set isFullRefreshComplete and call notifyAll while holding it.
     */
    private final Object fullRefreshCompleteLock = new Object();
    /**
     * Completion flag for the current full refresh. refresh() clears it before requesting a sync
     * and again after its wait, so a signal left over from an earlier run cannot end a later wait.
     */
    private AtomicBoolean isFullRefreshComplete = new AtomicBoolean(false);
    /**
     * The lock variable used to protect the Executor in callback mode
     */
    private ReentrantReadWriteLock executorLock = new ReentrantReadWriteLock();

    /** keeps the VMs to be refreshed in full sync */
    public List<ManagedObjectReference> fullSyncVmMors = Lists.newArrayList();

    /**
     * Datacenter names. hasInventory checks them, and the first one becomes the element name of
     * the JSON dump.
     */
    private ArrayList<String> datacenters = new ArrayList<>();
    /**
     * Datacenter name mapped to the MORs of its datastores.
     */
    @VisibleForTesting
    protected Map<String, Set<ManagedObjectReference>> datacenterDatastoreMap = new HashMap<>();
    /**
     * Datastore MOR mapped to the MORs of VMs on it. refreshVm adds a VM only to entries that
     * already exist, and it removes a VM that can no longer be found from every entry.
     */
    @VisibleForTesting
    protected Map<ManagedObjectReference, Set<ManagedObjectReference>> datastoreVmMap = new HashMap<>();
    /**
     * Datastore MOR mapped to host MORs. In this class it is only exposed through its getter,
     * dumped, and checked by hasInventory.
     */
    private Map<ManagedObjectReference, Set<ManagedObjectReference>> datastoreHostMap = new HashMap<>();
    /**
     * Integer per VM MOR. Here it is only exposed through its getter and written by the JSON dump.
     */
    private Map<ManagedObjectReference, Integer> vmDiskNumMap = new HashMap<>();
    /**
     * Debug logger under the "vcentercache" category, shared by every instance and also returned
     * by getLogger.
     */
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    /** A dependent service to provide incremental updates using vCenter PropertyCollector model  */
    protected PropertyCollectorThread pcThread;
    /**
     * Fixed-size pool created in the constructor that runs VmwareEventHandler tasks.
     * releaseResources shuts it down.
     */
    private ExecutorService executor = null;
    /**
     * Lock on vcc.uuidMap. Acquire it before iterating over the map (e.g. when snapshotting it),
     * since the map can be updated by event processing while the iteration is going on.
     */
    public final Object uuidMapLock = new Object();
    /**
     * Last error from a full sync. While it is non-null, refresh() throws it instead of starting a
     * new sync, and it is cleared only through setFullSyncRefreshError.
     */
    private Throwable fullSyncRefreshError=null;
    /**
     * MOR of each cached VM, with type "VirtualMachine", mapped to its instance uuid. It is a
     * concurrent map, so callers of getVCenterMORInstanceUuidMap can read it while refreshVm or
     * refreshVCenterMORInstanceUuidMap changes it.
     */
    private Map<ManagedObjectReference, String> vCenterMORInstanceUuidMap = Maps.newConcurrentMap();
    /**
     * Snapshot file types to ignore. The static initializer replaces this list when the configured
     * value is not blank.
     */
    protected static List<VmFileFlags.Type> snapshotFileTypeIgnoreList = Lists.newArrayList();
    /**
     * Snapshot file extensions to ignore. The list stays empty unless the configured value is not
     * blank.
     */
    protected static List<String> snapshotFileExtensionIgnoreList = Lists.newArrayList();
    private final long PERSISTENCE_RETRY_DELAY = 1000;

    static   {
        // The default joins six file types with commas, which is the separator that
        // processFileTypeList splits on.
        String defaultFileTypesToIgnore = VmFileFlags.Type.swap
                                          + "," + VmFileFlags.Type.uwswap
                                          + "," + VmFileFlags.Type.ftMetadata
                                          + "," + VmFileFlags.Type.digestDescriptor
                                          + "," + VmFileFlags.Type.digestExtent
                                          + "," + VmFileFlags.Type.core;

        // A blank value here skips the assignment, so snapshotFileTypeIgnoreList keeps its initial
        // empty list.
        String fileTypeList = Constants.get("pelvemex.vmware.snapshot.file.type.ignore.list", defaultFileTypesToIgnore);
        if (StringUtils.isNotBlank(fileTypeList))
        {
            snapshotFileTypeIgnoreList = processFileTypeList(fileTypeList);
        }

        // The default is empty, so extensions are ignored only when this property names some.
        String extensionList = Constants.get("pelvemex.vmware.snapshot.file.extension.ignore.list", "");
        if (StringUtils.isNotBlank(extensionList))
        {
            snapshotFileExtensionIgnoreList = processFileExtenstionList(extensionList);
        }

        // Logs both lists as they stand once the class is loaded.
        Log.log(Log.Message.VMWARE_SNAPSHOT_FILE_TYPE_IGNORE_LIST,
                new Object[] {snapshotFileTypeIgnoreList, snapshotFileExtensionIgnoreList});
    }

    /**
     * Trims the input and splits it on commas, allowing whitespace around each one, so " swap ,
     * core " gives the tokens "swap" and "core". Each token is mapped in order through
     * fileTypeFromString, and duplicate tokens are kept.
     */
    public static List<VmFileFlags.Type> processFileTypeList(String fileTypeList)
    {
        String[] snapshotIgnoredFileTypeList = fileTypeList.trim().split("\\s*,\\s*");
        List<VmFileFlags.Type> fileTypeIgnoreList = Lists.newArrayList();
        for (String t: snapshotIgnoredFileTypeList)
        {
            VmFileFlags.Type type = VmFileFlags.Type.fileTypeFromString(t);
            fileTypeIgnoreList.add(type);
        }
        return fileTypeIgnoreList;
    }

    /**
     * Splits the input the same way but keeps the tokens as strings. Arrays.asList returns a
     * fixed-size list, so add or remove on the result throws UnsupportedOperationException.
     */
    public static List<String> processFileExtenstionList(String extensionList)
    {
        List<String> fileExtensionIgnoreList = Arrays.asList(extensionList.trim().split("\\s*,\\s*"));
        return fileExtensionIgnoreList;
    }

    /**
     * @param vcc VCenterCache.
     */
    public VmwareVCenterAdv(VCenterCacheInstance vcc)
    {
        super(vcc);
        tLogger.info("using VmwareVcenterAdv, so VM cache for " + vcc.getVCenterHostname() + " will be built incrementally using propertyCollectorThread");
        // The thread count comes from a property read without a default. Threads are named after
        // managerName(), so each vCenter's handler threads can be told apart in thread dumps.
        executor = Executors.newFixedThreadPool(
                Constants.getAsInt("pelvemex.vcentercache.propertycollector.event.handling.thread.num"),
                new NamedThreadFactory("VmwareEventHandler-" + managerName()));
    }

    /**
     * Rebuilds the MOR-to-uuid map from the VM map under the VM map lock. retainAll first drops
     * MORs of VMs that are no longer cached, and putAll then adds or overwrites the rest. The live
     * map is changed in place rather than cleared, so entries for VMs that stay cached are never
     * missing mid-rebuild.
     */
    private void refreshVCenterMORInstanceUuidMap()
    {
        synchronized (getVmMapLock())
        {
            Map<ManagedObjectReference, String> newMorUuidMap = Maps.newHashMap();
            for (Map.Entry<String, VirtualMachine> vmEntry : virtualMachines.entrySet())
            {
                String instanceUuid = vmEntry.getKey();
                // The type and value are set the same way as the MOR that refreshVm builds for a
                // VM.
                ManagedObjectReference vCenterVMMOR = new ManagedObjectReference();
                vCenterVMMOR.setType("VirtualMachine");
                vCenterVMMOR.set_value(vmEntry.getValue().getMor());
                newMorUuidMap.put(vCenterVMMOR, instanceUuid);
            }
            vCenterMORInstanceUuidMap.keySet().retainAll(newMorUuidMap.keySet());
            vCenterMORInstanceUuidMap.putAll(newMorUuidMap);
        }
    }

    public static List<VmFileFlags.Type> getSnapshotFileTypeIgnoreList()
    {
        return snapshotFileTypeIgnoreList;
    }

    public static List<String> getSnapshotFileExtensionIgnoreList()
    {
        return snapshotFileExtensionIgnoreList;
    }

    public static Logger getLogger()
    {
        return tLogger;
    }

    /**
     * Returns the inherited live map, not a copy. cleanupVmFromInventory removes entries through
     * it while holding vmMapLock.
     */
    public Map<String, VirtualMachine> virtualMachines()
    {
        return virtualMachines;
    }

    /**
     * Live concurrent map that callers can change. cleanupVmFromInventory removes entries through
     * it.
     */
    public Map<ManagedObjectReference, String> getVCenterMORInstanceUuidMap()
    {
        return vCenterMORInstanceUuidMap;
    }

    public ArrayList<String> getDatacenters()
    {
        return datacenters;
    }

    public Map<String, Set<ManagedObjectReference>> getDatacenterDatastoreMap()
    {
        return datacenterDatastoreMap;
    }

    public Map<ManagedObjectReference, Set<ManagedObjectReference>> getDatastoreVmMap()
    {
        return datastoreVmMap;
    }

    public Map<ManagedObjectReference, Set<ManagedObjectReference>> getDatastoreHostMap()
    {
        return datastoreHostMap;
    }

    /**
     * @return the vmDiskNumMap
     */
    public Map<ManagedObjectReference, Integer> getVmDiskNumMap()
    {
        return vmDiskNumMap;
    }

    public Throwable getFullSyncRefreshError()
    {
        return fullSyncRefreshError;
    }

    /**
     * Setting null lets refresh() start full syncs again.
     */
    public void setFullSyncRefreshError(Throwable fullSyncRefreshError)
    {
        this.fullSyncRefreshError = fullSyncRefreshError;
    }

    /**
     * Execute an event handler. Queued tasks are purged before a full refresh.
     *
     * @param eventHandler  The event handler.
     */
    public void startVmwareEventHandler(VmwareEventHandler eventHandler, boolean canLog)
    {
        // Before a full VM-list refresh event is submitted, the handlers still waiting in the
        // queue are discarded. Tasks that are already running keep running.
        if (EventType.VMWARE_REFRESH_VM_LIST == eventHandler.getVmwareEvent().getType())
        {
            tLogger.debug("Purging queued task before full refresh. VmwareEventHandler info: " + executor.toString());

            // Submitters hold the read lock, so taking the write lock stops new tasks from being
            // queued during the drain. It waits at most 60 seconds, then skips the purge and still
            // submits the event.
            ReentrantReadWriteLock.WriteLock wl = executorLock.writeLock();
            try
            {
                if (wl.tryLock(60, TimeUnit.SECONDS))
                {
                    try
                    {
                        // The cast holds because the constructor creates the pool with
                        // Executors.newFixedThreadPool, which returns a ThreadPoolExecutor.
                        BlockingQueue<Runnable> queue =
                                ((ThreadPoolExecutor) executor).getQueue();
                        // drainTo moves the queued tasks into a list that is thrown away, so those
                        // handlers never run. Only their count is logged.
                        int numberOfDrainedTasks =
                                queue.drainTo(new ArrayList<Runnable>());
                        tLogger.debug("Number of tasks purged: "
                                + numberOfDrainedTasks);
                    }
                    catch (Exception e)
                    {
                        // A failed purge is only logged, and the event is still submitted below.
                        tLogger.debug("Exception occurred during best effort attempt to empty the executor queue.", e);
                    }
                    finally
                    {
                        wl.unlock();
                    }
                }
                else
                {
                    tLogger.debug("Unable to acquire lock for purging task queue due to time out.");
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting for the write lock is logged, and the event is still
                // submitted.
                tLogger.debug("Unable to acquire lock for purging task queue.",
                        e);
            }
        }

        // The read lock lets many threads submit at once while excluding a concurrent drain. After
        // releaseResources has shut the pool down, submit throws RejectedExecutionException.
        ReentrantReadWriteLock.ReadLock rl = executorLock.readLock();
        rl.lock();
        try
        {
            executor.submit(eventHandler);
        }
        finally
        {
            rl.unlock();
        }

        if (canLog)
        {
            tLogger.debug("VmwareEventHandler info: " + executor.toString());
        }
    }

    /**
     * Release all the resources hold by this VmwareVCenterAdv object.
     * Make sure to call base class implementation at end of line.
     */
    @Override
    public void releaseResources(boolean deleteVMs)
    {
        // Stops the collector thread first, then shuts down the pool without waiting. Tasks
        // already queued may still run, but new submits are rejected. The base class cleanup runs
        // last, as the javadoc requires.
        PropertyCollectorThreadPool.getInstance().stopPropertyCollectorThread(this);
        executor.shutdown(); // Disable new tasks from being submitted
        super.releaseResources(deleteVMs);
    }

    @Override
    public VirtualMachine refreshVm(final String uuid)
    {
        // Looks up by uuid alone, with no alternate key and no instance uuid.
        return refreshVm(uuid, null, null);
    }

    @Override
    public VirtualMachine refreshVm(final String uuid, String anotherVmUniqueKey)
    {
        return refreshVm(uuid, anotherVmUniqueKey, null);
    }

    /**
     * Refreshes a VM identified by uuid and/or anotherVmUniqueKey and updates the vCenter MOR and datastore VM maps.
     *
     * @param notInventoryVmUuid - vm uuid not in inventory already
     * @param anotherVmUniqueKey - if not blank, use it to query VM; other wise use notInventoryVmUuid to query VM mo ref. It can be a VM name or VM ip.
     * @param newInstanceUuid - if not blank, the VM already in the inventory with this instance uuid is passed to the query
     * @return the refreshed VM, or null if it was not found
     */
    VirtualMachine refreshVm(String notInventoryVmUuid, String anotherVmUniqueKey, String newInstanceUuid)
    {
        VirtualMachine refreshedVm = null;
        try
        {
            // The MOR can come back null, and every use below checks for that.
            ManagedObjectReference mor = prepareForRefreshVm(notInventoryVmUuid, anotherVmUniqueKey);
            // An existing VM is looked up only when newInstanceUuid is not blank.
            VirtualMachine existingVmWithNewInstanceUuid = StringUtils.isNotBlank(newInstanceUuid) ? virtualMachineByUuid(newInstanceUuid) : null;
            refreshedVm = vcc.queryOneVm(notInventoryVmUuid, mor, existingVmWithNewInstanceUuid);

            if (refreshedVm == null)
            {
                // Query returned null, VM is not found.
                // Remove this VM from vCenter MOR cache and the datastore VM map
                String morVal = mor != null ? mor.get_value() : null;
                tLogger.debugByMDC("queryOneVm for uuid: " + notInventoryVmUuid + " mor: " + morVal + " existing Vm: "
                        + existingVmWithNewInstanceUuid + " return null, so do the cleanup");
                // Removal happens under the VM map lock so it cannot interleave with the rebuild
                // in refreshVCenterMORInstanceUuidMap.
                synchronized (getVmMapLock())
                {
                    if (mor != null)
                    {
                        tLogger.debugByMDC("Remove " + mor.get_value() + " from vCenterMORInstanceUuidMap");
                        vCenterMORInstanceUuidMap.remove(mor);
                    }
                }
                // Drops the missing VM's MOR from every datastore's VM set. When mor is null,
                // nothing matches and no set changes.
                for (ManagedObjectReference key: datastoreVmMap.keySet())
                {
                    Set<ManagedObjectReference> ds = datastoreVmMap.get(key);
                    if (ds != null && ds.contains(mor))
                    {
                        ds.remove(mor);
                    }
                }
            }

            // saveAndReturnVm is called even when the query returned null, and a null result ends
            // the method here. The finally block still stops the timer.
            refreshedVm = saveAndReturnVm(notInventoryVmUuid, refreshedVm);
            if (refreshedVm == null)
            {
                return refreshedVm;
            }

            // The maps are updated only when the returned VM's MOR matches the queried one, or
            // when either is unknown. If a query by name expected "vm-34" but got back "vm-12",
            // the mismatch is only logged.
            if (refreshedVm.getMor() == null || mor == null || refreshedVm.getMor().equals(mor.get_value()))
            {
                // Update all the managed object references record for this VM in vCenter
                ManagedObjectReference vmMOR = new ManagedObjectReference();
                vmMOR.setType("VirtualMachine");
                vmMOR.setVal(refreshedVm.getMor());
                vCenterMORInstanceUuidMap.put(vmMOR, refreshedVm.uuid());

                if (refreshedVm.getDatastores() != null)
                {
                    for (Datastore ds: refreshedVm.getDatastores())
                    {
                        // The assert runs only with -ea. Without it, a datastore of another class
                        // fails at the cast on the next line with ClassCastException.
                        assert (ds instanceof DatastoreCacheObj): "Datastore " + ds.getName() + " must be an instance of "
                                    + DatastoreCacheObj.class.getSimpleName() + " and not of " + ds.getClass().getSimpleName();
                        String dsMor = ((DatastoreCacheObj) ds).getDatastoreMOR();
                        ManagedObjectReference datastore = new ManagedObjectReference();
                        datastore.set_value(dsMor);
                        datastore.setType("Datastore");
                        // A VM is added only to datastores already in the map. A datastore the map
                        // does not yet hold gets no entry here.
                        if (datastoreVmMap.get(datastore) != null && !datastoreVmMap.get(datastore).contains(vmMOR))
                        {
                            datastoreVmMap.get(datastore).add(vmMOR);
                        }
                    }
                }
            }
            else
            {
                tLogger.debugByMDC("The refreshedVm for uuid: " + notInventoryVmUuid + " has different mor: " + refreshedVm.getMor() + " than the expected mor: " + mor.get_value());
            }
        }
        finally
        {
            // Stops and logs the inherited refreshOneTimer on every exit, including the early null
            // return.
            refreshOneTimer.stop();
            tLogger.debug2(refreshOneTimer.toString());
        }

        return refreshedVm;
    }

    @Override
    public void refresh() throws VirtualMachineManager.RefreshError
    {
        // Fails fast while an earlier full sync left an error, without taking refreshLock or
        // contacting vCenter. A RefreshError is rethrown as it is, and any other Throwable is
        // wrapped.
        if (getFullSyncRefreshError() != null)
        {
            Throwable t = getFullSyncRefreshError();
            if (t instanceof VirtualMachineManager.RefreshError)
            {
                throw (VirtualMachineManager.RefreshError)t;
            }
            String message = "Last property collector run failed with error " + t.getLocalizedMessage() + ", so not triggering full sync at this time";
            throw new VirtualMachineManager.RefreshError(message, t);
        }

        synchronized (refreshLock)
        {
            PhaseTimer timer = new PhaseTimer(tLogger, "vmwareVcenter refresh " + displayName());
            // Clears the flag before asking for a sync, so only a signal from this run can satisfy
            // the wait below.
            isFullRefreshComplete.set(false);
            try
            {
                // Defaults to 600000 ms (10 minutes). It applies separately to the wait for
                // updates and the wait for batch completion, so a refresh can block for about 20
                // minutes.
                int maxRefreshWaitTime = Constants.getAsInt("pelvemex.vcentercache.max.refresh.wait.time.in.ms", 600000);
                // Wait for full refresh to complete before completing an exclusive refresh()
                timer.nextPhase("check if required services are running");
                final boolean allowHypervisorRefreshOnStartup = Constants.getAsBoolean("pelvemex.allow.hypervisor.refresh.when.snapshot.inventory.not.yet.built.on.startup", false);
                // Without a built snapshot inventory, and unless the property allows it, the else
                // branch only logs an error and refresh() returns without throwing.
                if (getSnapshotInventory().isInventoryBuiltUpOnStart() || allowHypervisorRefreshOnStartup)
                {
                    // The collector thread is started on the first refresh and reused by later
                    // ones.
                    if (pcThread == null)
                    {
                        timer.nextPhase("initiate propertyCollectorThread to receive vCenter updates incrementally");
                        pcThread = PropertyCollectorThreadPool.getInstance().startPropertyCollectorThread(this);
                    }

                    // When JobService is not ready, the method throws, and the finally block still
                    // stops refreshAllTimer.
                    if (!JobService.getInstance().isReady())
                    {
                        tLogger.info("skip refresh, JobService is not ready.");
                        throw new VirtualMachineManager.RefreshError("JobService is not ready.");
                    }
                    refreshAllTimer.start();

                    timer.nextPhase("initiate full sync request to propertyCollector");
                    // get the updates from vCenter server #1 - fullSync
                    // only attempt for a limited duration to avoid locking threads
                    pcThread.setFullSyncStarted(true);
                    // A timeout throws and a success breaks out. An interrupt is logged and the
                    // wait repeats while the collector still reports the full sync as started.
                    while (pcThread.isFullSyncStarted())
                    {
                        boolean fullSyncUpdatesReceived;
                        try
                        {
                            fullSyncUpdatesReceived = pcThread.waitUntilFullSyncUpdatesReceived(maxRefreshWaitTime);
                            if (!fullSyncUpdatesReceived)
                            {
                                throw new VirtualMachineManager.RefreshError("Full-sync VM refresh timed out for " + vcc.getVCenterHostname() + ", after waiting "
                                        + maxRefreshWaitTime + " ms for propertyCollector to finish receiving updates from vCenter.");
                            }
                            break;
                        }
                        catch (InterruptedException e)
                        {
                            tLogger.error(Log.backtrace(e));
                        }
                    }

                    timer.nextPhase("Check for refreshError");
                    // An error recorded during the sync skips the completion wait and is thrown
                    // below.
                    if (getFullSyncRefreshError() == null)
                    {
                        synchronized (fullRefreshCompleteLock)
                        {
                            // The while loop repeats only when wait throws. A timeout is logged,
                            // not thrown, so refresh() returns normally even if batch refresh has
                            // not finished.
                            while (!isFullRefreshComplete.get())
                            {
                                // wait for full batch refresh to finish so that we can be sure the notifyAll is for this refresh and not previous
                                try
                                {
                                    timer.nextPhase("waiting for the batch refresh of the VMs to finish");
                                    fullRefreshCompleteLock.wait(maxRefreshWaitTime);
                                    if (!isFullRefreshComplete.get())
                                    {
                                        tLogger.error(
                                                "Full-sync VM refresh timed out for " + vcc.getVCenterHostname() + ", after waiting "
                                                        + maxRefreshWaitTime + " ms for full batched VM refresh to finish getting VM updates from vCenter.");
                                    }
                                    break;
                                }
                                catch (Exception e)
                                {
                                    tLogger.error("Waiting for full refresh to complete, threw exception " + e.getLocalizedMessage() + ". Reason: " + Log.backtrace(e));
                                }
                            }
                            // Resets the flag so the next refresh starts from false.
                            isFullRefreshComplete.set(false);
                            return;
                        }
                    }
                    // Else fullSyncRefreshError is not null
                    Throwable t = getFullSyncRefreshError();
                    if (t instanceof VirtualMachineManager.RefreshError)
                    {
                        throw (VirtualMachineManager.RefreshError)t;
                    }
                    String message = "Full sync request failed with error. " + getFullSyncRefreshError().getLocalizedMessage();
                    throw new VirtualMachineManager.RefreshError(message, t);
                }
                else
                {
                    // Logs the failure but does not throw, so callers see a normal return.
                    String msg = Log.log(Log.Message.VCACHE_REFRESH_FAILED_SNAPSHOT_INV_NOT_BUILT, new Object[] {"All VMs from : " + managerName()});
                    tLogger.error(msg);
                }
            }
            finally
            {
                // Runs on every exit, including the early throws, and closes the phase timer and
                // refreshAllTimer.
                timer.done();
                refreshAllTimer.stop();
                tLogger.debug(refreshAllTimer.toString());
            }
        }
    }

    /**
     * Queries the given VMs in batches, passes them to executePostRefreshSteps, and then rebuilds
     * the MOR-to-uuid map. For a full sync, the finally block raises the completion flag and
     * notifies even if the query throws, so refresh() is not left waiting the whole timeout.
     */
    void refreshVmsInBatches(List<ManagedObjectReference> vmMors, boolean isForFullSync) throws VirtualMachineManager.RefreshError
    {
        PhaseTimer timer = new PhaseTimer(tLogger, "vmwareVcenter batch refresh " + displayName());

        try
        {
            // The previous-VM map stays empty, so the post-refresh steps receive only newly
            // queried VMs.
            Map<String, VirtualMachine> prevVirtualMachines = Maps.newHashMap();
            Map<String, VirtualMachine> newVirtualMachines = Maps.newHashMap();

            // A null or empty list skips the query, but the post-refresh steps and the map rebuild
            // still run.
            if (CollectionUtils.isNotEmpty(vmMors))
            {
                // query for full / partial sync now. Always do batched refresh
                timer.nextPhase("refreshing VMs in batches of " + VM_REFRESH_BATCH_SIZE);
                newVirtualMachines.putAll(vcc.queryVmsInBatches(vmMors, VM_REFRESH_BATCH_SIZE, timer));
            }
            timer.nextPhase("execute postRefreshSteps");
            executePostRefreshSteps(newVirtualMachines, prevVirtualMachines);
            // update MOR - instanceUuid when VM is created or updated
            refreshVCenterMORInstanceUuidMap();
        }
        finally
        {
            if (isForFullSync)
            {
                synchronized (fullRefreshCompleteLock)
                {
                    isFullRefreshComplete.set(true);
                    fullRefreshCompleteLock.notifyAll();
                }
            }
            timer.done();
        }
    }

    /**
     * Sends the same completion signal as the finally block in refreshVmsInBatches, for syncs that
     * finish without a batched refresh. It also sets the inherited ready flag.
     */
    public void markFullRefreshComplete()
    {
        synchronized (fullRefreshCompleteLock)
        {
            isFullRefreshComplete.set(true);
            fullRefreshCompleteLock.notifyAll();
        }
        ready = true;
    }

    /**
     * Does nothing when instanceUuid is blank. Otherwise it removes the VM from the cache, the MOR
     * map and the connection cache, unregisters its files, and posts change events, all under
     * vmMapLock.
     */
    public void cleanupVmFromInventory(String instanceUuid, ManagedObjectReference vmMor)
    {
        synchronized (vmMapLock)
        {
            Map<String, VirtualMachine> oldVmCache = Maps.newHashMap();
            if (StringUtils.isNotBlank(instanceUuid))
            {
                VirtualMachine deletedVm = virtualMachines().remove(instanceUuid);
                if (deletedVm != null)
                {
                    oldVmCache.put(instanceUuid, deletedVm);
                    tLogger.debug("Removed VM with instance uuid: " + instanceUuid + " from the vCenter cache");
                }
                else
                {
                    tLogger.debug("VM not found by instance uuid: " + instanceUuid + ", hence skip removing the VM from the vCenter cache");
                }

                // The MOR is removed even when no VM was cached under this uuid.
                getVCenterMORInstanceUuidMap().remove(vmMor);
                vcc.cleanupConnectionCache(instanceUuid);
                if (deletedVm != null)
                {
                    getBaseDiskFinder().unregisterFiles(deletedVm);
                }

                // The old map holds the removed VM, or nothing if none was found, and the new map
                // is empty. The timestamp is the current time in epoch milliseconds.
                VirtualMachineManagerUtil.postEventsForVmChanges(oldVmCache, Maps.<String, VirtualMachine> newHashMap(), Calendar.getInstance().getTime().getTime(), tLogger);
            }
        }
    }

    /**
     * Writes the VM cache through the base class first, then propertycollector.json into the same
     * directory.
     */
    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException
    {
        // Dump all the VMs in vmCache
        super.dumpToJson(outputDirectory, reason);
        // Dump the collection of vSphere mo references tracked by propertyCollector
        dumpToJsonInternal(outputDirectory);
    }

    public PropertyCollectorThread getPropertyCollector()
    {
        return pcThread;
    }

    @VisibleForTesting
    void setPropertyCollector(PropertyCollectorThread pcThread)
    {
        this.pcThread = pcThread;
    }

    public BaseDiskFinder getBaseDiskFinder()
    {
        return baseDiskFinder;
    }

    /**
     * Reports false until refresh() has started the collector thread, and after that whatever the
     * collector reports.
     */
    @Override
    public boolean isConnected()
    {
        if (pcThread != null)
            return pcThread.isReady();
        return false;
    }

    /**
     * Serializes the collector specs and relation maps as JSON through XStream's Jettison driver.
     * If serialization throws, a .ERROR file next to the dump records the exception text. A
     * failure to open the output file propagates as IOException.
     */
    public void dumpToJsonInternal(File outputDirectory) throws IOException
    {
        File indexFile = new File(outputDirectory, "propertycollector.json");
        XStream stream = new XStream(new JettisonMappedXmlDriver());
        FileOutputStream out = new FileOutputStream(indexFile);
        PropertyCollectorJsonDump pcJsonDump = new PropertyCollectorJsonDump();
        if (!CollectionUtils.isEmpty(getDatacenters()))
            pcJsonDump._name = getDatacenters().get(0); // name is the json element name for this object. So store 1st DC name
        // The specs and the datastore IP set are filled only once the collector thread exists, and
        // they stay null otherwise.
        if (pcThread != null)
        {
            pcJsonDump.oSpecs = pcThread.getObjectSpecs();
            pcJsonDump.pSpecs = pcThread.getPropertySpecs();
            pcJsonDump.datastoreIPSet = pcThread.getDatastoreIPSet();
        }

        // The live maps are serialized directly, so they can change while the dump is being
        // written.
        pcJsonDump.vCenterMORUuidMap = getVCenterMORInstanceUuidMap();
        pcJsonDump.property_collector_dc_dsMap = getDatacenterDatastoreMap();
        pcJsonDump.property_collector_ds_hostMap = getDatastoreHostMap();
        pcJsonDump.property_collector_ds_vmMap = getDatastoreVmMap();
        pcJsonDump.property_collector_vm_diskNumMap = getVmDiskNumMap();
        try
        {
            stream.toXML(pcJsonDump, out);
            out.write('\n');
        }
        catch(Exception e)
        {
            tLogger.debug(e.toString());
            FileWriter fw = new FileWriter(new File(outputDirectory, "propertycollector.json" + ".ERROR"));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }
        finally
        {
            if (out != null)
            {
                try {
                    out.close();
                } catch (Exception e) {
                    tLogger.debug(e.toString());
                }
            }
        }

    }

    /** structure of propertycollector informational dump in json */
    static class PropertyCollectorJsonDump
    {
        public String _name;
        /**
         * Object and property specs taken from the collector thread.
         */
        public ObjectSpec[] oSpecs;
        public PropertySpec[] pSpecs;
        public Map<ManagedObjectReference, String> vCenterMORUuidMap;
        public Map<String, Set<ManagedObjectReference>> property_collector_dc_dsMap;
        public Map<ManagedObjectReference, Set<ManagedObjectReference>> property_collector_ds_vmMap;
        public Map<ManagedObjectReference, Set<ManagedObjectReference>> property_collector_ds_hostMap;
        public Map<ManagedObjectReference, Integer> property_collector_vm_diskNumMap;
        public Map<ManagedObjectReference, String> property_collector_vm_uuidMap;
        public Set<String> datastoreIPSet;
    }

    // Return false if the datacenter and datastore inventories are empty
    public boolean hasInventory()
    {
        // Returns true as soon as any one of the four collections is non-empty. The disk map and
        // the MOR map are not checked.
        if (CollectionUtils.isNotEmpty(getDatacenters()) || MapUtils.isNotEmpty(getDatacenterDatastoreMap())
                || MapUtils.isNotEmpty(getDatastoreHostMap()) || MapUtils.isNotEmpty(getDatastoreVmMap()))
            return true;
        else
            return false;
    }
}
