/*
 * Keeps an in-memory map of one hypervisor's VMs, keyed by uuid, fetched through a
 * subclass-supplied VmSource, and answers lookups, performance queries and shared-disk queries
 * from it. refresh() checks that JobService and the snapshot inventory are ready, calls init() to
 * create a source when none exists, removes duplicate uuids, lets the base disk finder visit the
 * disks, swaps in a new map under a static lock shared by every instance, and then posts create,
 * delete and modify events by comparing the old and new maps. refreshVm() updates single entries
 * in the live map. A failed fetch destroys the source, so the next refresh reconnects through
 * init(). Operations this class does not implement throw UnsupportedOperationException or return
 * empty or null defaults.
 */
package com.pelvemex.vm;

import com.google.common.collect.Maps;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VirtualMachineOperationException;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Allow a VM list to be fetched from some specific remote hypervisor
 * architecture, and hold on to that list internally.  Provide
 * routines to manipulate this VM list.
 */

public abstract class CachedVirtualMachineManager implements VirtualMachineManager
{
    /**
     * Class-wide logger; subclasses supply their own through getLogger(), and the constructor
     * hands a third logger to the stats aggregator.
     */
    private static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("management");

    /**
     * This constructor fills baseDiskFinder at once from getBaseDiskFinder(). The other
     * constructor leaves it null until the first successful refresh, so until then refreshVm never
     * stores into the cache and getSharedDisks returns an empty list.
     */
    public CachedVirtualMachineManager(VirtualMachineManager.Type type, String name, boolean normalizeHostLatency,
            int queryIntervalSecs, Logger logger) {
        this.type = type;
        this.baseDiskFinder = getBaseDiskFinder();
        this.name = name;
        this.displayName = name;
        this.supportedSnapshotConsistencyTypes = new ArrayList<SnapshotConsistency>();
        // The third argument is the number of query intervals in one collection interval, computed
        // in integer arithmetic. For example, a 300000 ms collection interval with
        // queryIntervalSecs 20 gives 300 / 20 = 15, and with 40 it gives 7 because the division
        // truncates. A queryIntervalSecs of 0 throws ArithmeticException here.
        this.stats = new VmStatsAggregator(this, queryIntervalSecs, (int) (Collector.CollectionIntervalMilliseconds / 1000L) / queryIntervalSecs, normalizeHostLatency, logger);
    }

    /**
     * Same as the constructor above, but the display name is set separately from the manager name,
     * and baseDiskFinder is not initialised.
     */
    public CachedVirtualMachineManager(VirtualMachineManager.Type type, String name, String displayName, boolean normalizeHostLatency,
                                       int queryIntervalSecs, Logger logger) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.supportedSnapshotConsistencyTypes = new ArrayList<SnapshotConsistency>();
        this.stats = new VmStatsAggregator(this, queryIntervalSecs, (int) (Collector.CollectionIntervalMilliseconds / 1000L) / queryIntervalSecs, normalizeHostLatency, logger);
    }

    /**
     * Replaces the connection. If createVmSource throws, source stays null after the destroy, so
     * isConnected() reports false and the next refresh tries again.
     */
    public void init() throws RefreshError
    {
        CrashpointManagerImpl.getInstance().debugPoint(
                "com.pelvemex.vm.CachedVirtualMachineManager.init");
        // Releases the old source's resources before the field is overwritten, so they are not
        // lost.
        destroyVmSource();
        this.source = createVmSource();
        // Points the stats aggregator at the new source so it samples the current connection.
        this.stats.source(this.source);
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public String managerName()
    {
        return name;
    }

    @Override
    public String displayName()
    {
        return displayName;
    }

    @Override
    public boolean isConnected()
    {
        // Only checks for a non-null source; nothing here probes whether the remote end still
        // answers.
        return source != null;
    }

    @Override
    public boolean ready()
    {
        // Within this class the flag is only ever set to true, after a successful refresh.
        return isReady;
    }

    @Override
    public VirtualMachine virtualMachineByUuid(String uuid)
    {
        synchronized (vmCacheLock)
        {
            // Returns null for an unknown uuid.
            return vmCache.get(uuid);
        }
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid)
    {
        // Returns a list with zero or one element, because the cache holds at most one VM per
        // uuid.
        Collection<VirtualMachine> vms = new ArrayList<VirtualMachine>();
        VirtualMachine vm = null;
        synchronized (vmCacheLock)
        {
            vm = vmCache.get(uuid);
        }

        if (vm != null)
        {
            vms.add(vm);
        }

        return vms;
    }

    protected abstract Logger getLogger();

    protected abstract BaseDiskFinder getBaseDiskFinder();

    /**
     * The view covers the map current at call time. A later refresh installs a new map, so the
     * view keeps showing the old set. refreshVm puts into the live map, which does not change
     * this copy.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachines()
    {
        synchronized (vmCacheLock)
        {
            // The copy holds the same VirtualMachine objects as the cache, so changes made to a VM
            // in place, such as config-change timestamps, still show through this copy.
            return Collections.unmodifiableCollection(new ArrayList<VirtualMachine>(vmCache.values()));
        }
    }

    /**
     * Creates the source the VM list is fetched from.
     */
    protected abstract VmSource createVmSource() throws RefreshError;

    @Override
    public void refresh() throws RefreshError
    {
        // An unready JobService is reported to the caller as a RefreshError. An unbuilt inventory
        // below only returns, leaving the cache and isReady unchanged.
        if (!JobService.getInstance().isReady())
        {
            logger.info("skip refresh, JobService is not ready.");
            throw new VirtualMachineManager.RefreshError("JobService is not ready.");
        }
        if (!getSnapshotInventory().isInventoryBuiltUpOnStart())
        {

            String msg = Log.log(Log.Message.VCACHE_REFRESH_FAILED_SNAPSHOT_INV_NOT_BUILT, new Object[] { "All VMs from : " + managerName() });
            logger.info(msg);
            return;
        } else
        {
            logger.debug("Proceeding refresh, SnapshotInventory is built");
        }

        PhaseTimer timer = new PhaseTimer(logger, "CachedVMM:refresh()");
        // Read before this pass can set isReady, so handleVmChanges can tell the first successful
        // refresh after start from later ones.
        boolean wasReady = ready();

        // Make sure the connection is alive, re-establishing it if necessary.
        synchronized(this)
        {
            // Locking on this keeps two concurrent refreshes from both calling init(). A
            // RefreshError from init() propagates straight out, because it is thrown before the
            // try block.
            if (!isConnected())
            {
                timer.nextPhase("init()");
                init();
            }
        }

        timer.nextPhase("isConnected()");
        // Taken into a local because refreshVm or a failed refresh can null the field through
        // destroyVmSource() at any time.
        VmSource currentSource = source;
        if (!isConnected() || currentSource == null)
        {
            getLogger().info("source (VmSource) is null");
            return;
        }

        try
        {
            // Update the internal list of virtual machines
            timer.nextPhase("allVirtualMachines()");
            // A RefreshError thrown here reaches the catch below, which destroys the source.
            Collection<VirtualMachine> vms = currentSource.allVirtualMachines();

            // Get rid of duplicate vms
            timer.nextPhase("getUniqueVms()");
            // getUniqueVms wraps failures in a RuntimeException. The RefreshError catch does not
            // handle that, so the source is kept in that case.
            Collection<VirtualMachine> uniqueVms = getUniqueVms(vms);

            // Update virtual machines' disks with base finder
            timer.nextPhase("visitDisks()");
            // The finder is fetched anew on each refresh, and the disk visit runs before the cache
            // lock is taken.
            BaseDiskFinder newBaseDiskFinder = getBaseDiskFinder();
            if (newBaseDiskFinder != null)
            {
                newBaseDiskFinder.visitDisks(uniqueVms);
            }

            Map<String, VirtualMachine> oldVms = new HashMap<String, VirtualMachine>();
            Map<String, VirtualMachine> newVms;

            // A new map is built rather than clearing the old one, so copies already handed out by
            // allVirtualMachines and the oldVms reference keep their previous contents.
            synchronized (vmCacheLock)
            {
                timer.nextPhase("updateVmCache()");

                // Refresh base disk finder
                baseDiskFinder = newBaseDiskFinder;
                oldVms = vmCache;
                vmCache = new HashMap<String, VirtualMachine>();
                Iterator<VirtualMachine> iter = uniqueVms.iterator();
                while(iter.hasNext())
                {
                    VirtualMachine vm = iter.next();
                    vmCache.put(vm.uuid(), vm);
                }
                // A private copy lets event handling work on a stable map while refreshVm keeps
                // putting into the live vmCache.
                newVms = new HashMap<String, VirtualMachine>(vmCache);
            }

            // Track the VM create / delete / modify events
            timer.nextPhase("handleVmChanges()");
            // Calendar.getInstance().getTime().getTime() is the current time in epoch
            // milliseconds.
            handleVmChanges(oldVms, newVms, Calendar.getInstance().getTime().getTime(), wasReady);

            timer.done();

            // Set only after the events are posted. If handleVmChanges throws, the manager stays
            // not ready, and the next pass again compares against the persisted map.
            isReady = true;

        }
        catch (RefreshError e)
        {
            // Drops the broken connection so the next refresh rebuilds it through init(), then
            // rethrows the error to the caller.
            timer.nextPhase("destroyVmSource()");
            destroyVmSource();
            timer.done();
            throw e;
        }
    }

    /**
     * Chooses the map that the new VMs are compared against before events are posted. Before the
     * first successful refresh this is the persisted VM map; after that it is the previous
     * in-memory map.
     */
    public void handleVmChanges(Map<String, VirtualMachine> oldVms, Map<String, VirtualMachine> newVms,
            long timestamp, boolean wasReady)
    {
        // Load the persistent VM cache once and once only.
        if (!loadedPersistentVmCache)
        {
            try
            {
                // Loaded lazily on the first call, whether that call comes from refresh or from
                // releaseResources.
                this.persistentVmCache = VirtualMachineManagerUtil.loadPersistentVm(managerName(), getLogger());
            }
            catch (Exception ex)
            {
                Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, new Object[] { Log.backtrace(ex) });
                // On a load failure an empty map is used, so the first comparison sees no earlier
                // VMs at all.
                this.persistentVmCache = Maps.newHashMap();
            }

            // Set even after a failed load, so the load is never retried.
            loadedPersistentVmCache = true;
            getLogger().info("Loaded from persistent VM, count: "
                    + persistentVmCache.size());
        }

        // When restart, use the persistent VM cache to differentiate which VM is modified.
        Map<String, VirtualMachine> previousCopyOfVmCache = oldVms;
        // After a restart the in-memory map starts empty, so the persisted state from the last run
        // stands in for the previous snapshot.
        if (!wasReady)
        {
            previousCopyOfVmCache = persistentVmCache;
            getLogger().info("Use the persistent vm cache for calculation.");
        }
        else
        {
            // empty it to save memory.
            persistentVmCache = null;
        }

        // Compute on all the VM changes since last collection.
        VirtualMachineManagerUtil.postEventsForVmChanges(
                previousCopyOfVmCache, newVms, timestamp, getLogger());
    }

    /**
     * Keeps the first VM seen per uuid in this list, then asks the global detector whether it is
     * unique for this manager. The in-list check runs first, so in-list duplicates skip the global
     * check. Any exception stops the scan and is logged and rethrown, so no partial list is used.
     */
    private Collection<VirtualMachine> getUniqueVms(Collection<VirtualMachine> vms)
    {
        // The order of the incoming list is kept.
        Collection<VirtualMachine> uniqueVms = new ArrayList<VirtualMachine>();
        Map<String, VirtualMachine> uniqueVmMap = new HashMap<String, VirtualMachine>();

        Iterator<VirtualMachine> iter;

        try
        {
            iter = vms.iterator();
            while(iter.hasNext())
            {
                VirtualMachine vm = iter.next();
                // A VM that fails the global check is not put into uniqueVmMap, so a later VM in
                // the list with the same uuid is still offered to the global check.
                if (GlobalDuplicateUuidDetector.getInstance().vmUniqueInNewList(vm, uniqueVmMap) &&
                        GlobalDuplicateUuidDetector.getInstance().vmUnique(vm, this))
                {
                    uniqueVms.add(vm);
                    uniqueVmMap.put(vm.uuid(), vm);
                }
            }
        }
        catch(Exception e)
        {
            logger.error(Log.backtrace(e));
            // Rethrowing as unchecked makes refresh abort before the cache is swapped, so the old
            // cache stays in place.
            throw new RuntimeException(e);
        }

        return uniqueVms;
    }

    @Override
    public VirtualMachine refreshVm(String uuid)
    {
        // Catching Throwable means this method never throws. Every failure is logged, ends in a
        // destroyed source, and the cached entry is returned.
        try
        {
            if (isConnected())
            {
                // Reads the field directly, unlike refresh, which works on a local copy.
                VirtualMachine vm = source.virtualMachine(uuid);
                if (vm != null)
                {
                    synchronized (vmCacheLock)
                    {
                        if (vm.disks() != null)
                        {
                            logger.debug("disk count: " + vm.disks().size());
                        }
                        if (baseDiskFinder != null)
                        {
                            // The disk visit runs while holding the static lock, which blocks
                            // cache readers in every manager instance until it finishes.
                            baseDiskFinder.visitDisks(Collections.singletonList(vm));
                            // Puts into the live map only. Copies taken earlier by
                            // allVirtualMachines and refresh do not see this entry.
                            vmCache.put(vm.uuid(), vm);
                        } else
                        {
                            // With no finder the fetched VM is discarded, and the caller gets the
                            // entry already cached.
                            logger.debug("baseDiskFinder is null, use the VM from cache");
                        }
                    }
                } else
                {
                    logger.debug("vm is null.");
                }
            } else
            {
                logger.debug("Can not refresh VM " + uuid + " Reason: VirtualMachineManager is not ready.");
            }
        } catch (Throwable ignore) {
            logger.debug("RefreshVm failed:" + Log.backtrace(ignore));
            destroyVmSource();
        }
        // Reads back from the cache, so the result is the fresh VM only when it was stored.
        // Otherwise it is the earlier cached copy, or null.
        return virtualMachineByUuid(uuid);
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey)
    {
        // The second key is ignored; lookup is by uuid only.
        return refreshVm(uuid);
    }

    /**
     * Re-fetch information about virtual machines identified by the given uuids from the hypervisor.
     *
     * Returns those VMs after refresh
     *
     * This method may throw unchecked exceptions. Handle them or propagate.
     *
     * @param instanceUuids ids of the VMs whose information is to be re-fetched
     */
    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException
    {
        // A null or empty uuid list returns an empty list and skips the filesystem update.
        List<VirtualMachine> vmsRefreshed = new ArrayList<VirtualMachine>();

        if (CollectionUtils.isNotEmpty(instanceUuids))
        {
            for (String instanceUuid : instanceUuids)
            {
                VirtualMachine vm = refreshVm(instanceUuid);
                // uuids that cannot be found in the cache are left out of the result.
                if (vm != null)
                {
                    vmsRefreshed.add(vm);
                }
            }
            // The filesystem update gets every requested uuid, including those whose refresh
            // returned null.
            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }

        return vmsRefreshed;
    }

    @Override
    public VirtualMachineManager.SystemStats systemPerformance()
    {
        // While disconnected, this method and the five that follow return freshly built empty
        // stats objects instead of asking the aggregator.
        if (!isConnected())
        {
            return new SystemStats();
        }

        return stats.systemStats();
    }

    @Override
    public VirtualMachineManager.SystemStats currentSystemPerformance()
    {
        if (!isConnected())
        {
            return new SystemStats();
        }

        return stats.currentSystemStats();
    }

    public VirtualMachine.VmStats vmPerformance(String uuid)
    {
        if (!isConnected())
        {
            return new VirtualMachine.VmStats();
        }

        return stats.getAverageStats(uuid);
    }

    public VirtualMachine.VmStats currentVmPerformance(String uuid)
    {
        if (!isConnected())
        {
            return new VirtualMachine.VmStats();
        }

        return stats.currentVmStats(uuid);
    }

    public VirtualDisk.DiskStats diskPerformance(String vmuuid, String vduuid)
    {
        if (!isConnected())
        {
            return new VirtualDisk.DiskStats();
        }

        return stats.diskStats(vmuuid, vduuid);
    }

    public VirtualDisk.DiskStats currentDiskPerformance(String vmuuid, String vduuid)
    {
        if (!isConnected())
        {
            return new VirtualDisk.DiskStats();
       }

        return stats.currentDiskStats(vmuuid, vduuid);
    }

    /**
     * The four methods below return empty lists or null by default; subclasses with clone or
     * datastore support override them.
     */
    @Override
    public List<CloneDest> getCloneDestinations(String managerName)
    {
        return new ArrayList<CloneDest>();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid)
    {
        return null;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        return new ArrayList<Datastore>();
    }

    @Override
    public Datastore getDatastoreByName(String dsName)
    {
        return null;
    }

    @Override
    public HypervisorType getHypervisorType()
    {

        // Types not listed here map to null.
        if (type == VirtualMachineManager.Type.VCENTER) {
            return HypervisorType.VMWARE;
        } else if (type == VirtualMachineManager.Type.RHEV) {
            return HypervisorType.RHEV;
        } else if (type == VirtualMachineManager.Type.HYPERV) {
            return HypervisorType.HYPERV;
        } else if (type == VirtualMachineManager.Type.OPENSTACK) {
            return HypervisorType.OPENSTACK;
        } else if (type == VirtualMachineManager.Type.XENSERVER) {
            return HypervisorType.XENSERVER;
        } else if (type == VirtualMachineManager.Type.GENERIC) {
            return HypervisorType.GENERIC;
        }
        return null;
    }

    @Override
    public void onVmConfigChanged(Object eventData)
    {
        // Only a Map payload is handled, read as instance uuid to change timestamp in ms; any
        // other payload is ignored.
        if (eventData instanceof Map<?, ?>)
        {
            @SuppressWarnings("unchecked") Map<String, Long> vmInstanceUuidToTimestampMap = (Map<String, Long>) eventData;
            Set<String> vmInstanceUuids = vmInstanceUuidToTimestampMap.keySet();
            for (String vmInstanceUuid : vmInstanceUuids)
            {
                Collection<VirtualMachine> virtualMachines = allVirtualMachinesByUuid(vmInstanceUuid);
                Long configChangeTimestamp = vmInstanceUuidToTimestampMap.get(vmInstanceUuid);
                // uuids with a null timestamp are skipped.
                if (configChangeTimestamp != null)
                {
                    for(VirtualMachine vm : virtualMachines)
                    {
                        if (vm != null)
                        {
                            // Changes the cached object itself, so the new timestamp is visible to
                            // every holder of that object.
                            vm.setLastConfigChangedTimeInMs(configChangeTimestamp);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks()
    {
        if (baseDiskFinder != null)
        {
            // The finder receives this manager, so it can work from this manager's VMs.
            return baseDiskFinder.getSharedDisks(this);
        }
        return new ArrayList<VirtualDisk>();
    }

    @Override
    public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException
    {
        // None of these VM operations is supported by default; subclasses that support them
        // override these methods.
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles)
            throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles)
            throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseResources(boolean deleteVMs)
    {
        // After this call both stats and source are null, and the stats-query methods fall back to
        // their disconnected defaults.
        if (stats != null)
        {
            stats.stop();
            stats = null;
        }

        if (source != null)
        {
            source.destroy();
            source = null;
        }

        // Compares the current cache with an empty map so every cached VM can be reported as gone.
        // vmCache itself is not cleared.
        if (deleteVMs)
        {
            Map<String, VirtualMachine> newVms = Maps.newHashMap();
            handleVmChanges(vmCache, newVms, Calendar.getInstance().getTime().getTime(), isReady);
        }
    }

    /**
     * Interface of a handler for a specific kind of VirtualMachineManager.
     */
    public interface VmSource  extends VmStatsAggregator.StatsSource
    {
        /**
         * Returns the full VM list for one refresh. A RefreshError makes refresh destroy this
         * source.
         */
        Collection<VirtualMachine> allVirtualMachines() throws RefreshError;
        /**
         * Called by refreshVm with a uuid to fetch a single VM.
         */
        VirtualMachine virtualMachine(String vmUuidOrMor) throws RefreshError;

        /**
         * Destroy any resources held by the virtual machine source.
         *
         * It should release the resource, held in createVmSource, in no particular order.
         * So one can call it twice safely.
         */
        void destroy();
    }

    /**
     * Class members
     */

    private static final Object vmCacheLock = new Object();

    /**
     * Set to null by releaseResources.
     */
    protected VmStatsAggregator stats;
    /**
     * A null source means disconnected. It is replaced by init() and cleared by destroyVmSource().
     */
    protected VmSource source;
    private Type type;
    private String name;
    private String displayName;
    /**
     * Starts empty; nothing in this class adds to it.
     */
    protected List<SnapshotConsistency> supportedSnapshotConsistencyTypes;

    // VM cache is only loaded once from database on the first time.
    // It will be used to adjust (create, delete and modify VH event) if the cache is rebuilt on restart.
    // VMs on persistence is in the state when the manager dies. Compare this cache with in-memory cache (vmCache)
    // will figure out the VMs that have changes.
    protected Map<String, VirtualMachine> persistentVmCache;
    /**
     * True once a load has been attempted, whether or not it succeeded.
     */
    protected boolean loadedPersistentVmCache = false;

    /**
     * Replaced as a whole by refresh and updated entry by entry by refreshVm. Access is guarded by
     * the static lock, except in releaseResources.
     */
    private Map<String, VirtualMachine> vmCache = new HashMap<String, VirtualMachine>();
    /**
     * Swapped in by each refresh. While it is null, refreshVm does not store into the cache.
     */
    private BaseDiskFinder baseDiskFinder = null;
    protected boolean isReady = false;

    protected SnapshotInventory getSnapshotInventory()
    {
        return SnapshotInventoryImpl.getInstance();
    }

    protected void destroyVmSource()
    {
        // Can be called repeatedly: a null source is skipped, and the field always ends up null.
        if (source != null)
        {
            source.destroy();
        }
        source = null;
    }

    /*
     * Interpret address and return a connectable url string for use as a handler address
     * protocol and port should be appended to the address if they are not provided
     */
    public static String parseAddress(String addr, int defaultPort, String defaultPath)
            throws MalformedURLException
    {
        // Any input without an http or https prefix is treated as https. A null addr throws
        // NullPointerException.
        if (!addr.startsWith("http://") && !addr.startsWith("https://")) {
            addr = "https://" + addr;
        }
        URL url = new URL(addr);

        int port = (url.getPort() != -1) ? url.getPort() : defaultPort;
        // Only an empty path is replaced by the default; a path of "/" is kept as is.
        String path = (!url.getPath().equals("")) ? url.getPath() : defaultPath;

        // The query, fragment and user info of the input are dropped from the result.
        return url.getProtocol() + "://" + url.getHost() + ":" + (new Integer(port)).toString() + path;
    }

    protected void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String relocateVm(VirtualMachine vm, String destination) throws VirtualMachineOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskInfo) throws VirtualMachineOperationException, RefreshError
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException, RefreshError
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the exception's backtrace to errorFilePath under outputDirectory, replacing any
     * existing file. Write errors are logged and not thrown.
     */
    protected void handleDumpJsonFailure(Exception ex, File outputDirectory, String errorFilePath)
    {
        logger.debug(ex.toString());

        FileWriter errorWriter = null;

        try
        {
            errorWriter = new FileWriter(new File(outputDirectory, errorFilePath));
            errorWriter.write(Log.backtrace(ex));
            errorWriter.flush();
        }
        catch (Exception e)
        {
            logger.error(e.toString());
        }
        finally
        {
            // Runs even if the writer was never created; handleCloseable ignores null.
            handleCloseable(errorWriter);
        }
    }

    /**
     * Closes quietly: null is skipped, and any Throwable from close is logged at debug level.
     */
    protected void handleCloseable(Closeable out)
    {
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (Throwable ex)
        {
            logger.debug(ex.toString());
        }
    }

    @Override
    public void setOtherConfigs(String otherConfigs)
    {
    }

    @Override
    public String getOtherConfigs()
    {
        return null;
    }
}
