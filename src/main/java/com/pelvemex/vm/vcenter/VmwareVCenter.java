/*
 * Keeps an in-memory map of the virtual machines that one vCenter cache instance (vcc) reports,
 * along with a BaseDiskFinder index of their disks. A full refresh builds a new map outside the
 * lock and swaps it in under vmMapLock. It then posts change events by comparing the new map with
 * the old one, or with a persisted VM list before the first refresh completes. refreshVm patches a
 * single entry and falls back to the cached VM when the query returns nothing. Most operations,
 * such as clones, snapshots, power, disks, relocation and statistics, pass straight to vcc.
 * dumpToJson writes per-category diagnostic JSON files and records each section's failure in a
 * matching .ERROR file.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.util.vmware.SavedCredentialsProvider;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.util.vmware.VCenterCredentialsProvider;
import com.pelvemex.util.vmware.VirtualNodeIdConverter;
import com.pelvemex.util.vmware.VirtualNodeParentChildConverter;
import com.pelvemex.virtualization.iface.node.OnApplianceNode;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServer;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.virtualization.impl.vmware.node.ClusterNode;
import com.pelvemex.virtualization.impl.vmware.node.ComputeResourceNode;
import com.pelvemex.virtualization.impl.vmware.node.HostNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNode;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.vmware.vim25.ManagedObjectReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Implements VirtualMachineManager for a single vCenter. managerName() and displayName() both
 * return the vCenter hostname that vcc holds.
 */
public class VmwareVCenter implements VirtualMachineManager {

    /**
     * Source of all inventory and operations. The constructor registers this object with it as its
     * backpointer before any other setup.
     */
    protected VCenterCacheInstance vcc;
    /**
     * Guards both virtualMachines and baseDiskFinder, for lookups, per-VM updates and the
     * whole-map swap. getVmMapLock hands it out to callers that must hold it across several calls.
     */
    protected final Object vmMapLock = new Object();
    /**
     * Keyed by each VM's uuid(). The whole map is replaced in executePostRefreshSteps, so readers
     * should look entries up or copy them under vmMapLock rather than keep a reference to the map
     * itself.
     */
    protected Map<String, VirtualMachine> virtualMachines;
    /**
     * Disk index built by visiting VM disks. It is rebuilt from scratch on each full refresh,
     * extended by saveAndReturnVm for single-VM refreshes, and read by getSharedDisks.
     */
    protected BaseDiskFinder baseDiskFinder;

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");
    /**
     * Becomes true after the first attempt to load persisted VMs, even if that attempt failed, so
     * loading happens at most once. persistentVmCache holds the result only until the first
     * refresh completes.
     */
    private boolean loadedPersistentVm = false;
    private Map<String, VirtualMachine> persistentVmCache = null;

    /**
     * Filled in the constructor with CRASH_CONSISTENT and VM_CONSISTENT. The getter returns this
     * same list object, not a copy.
     */
    private List<SnapshotConsistency> supportedSnapshotConsistencyTypes;

    /**
     * Starts as the vCenter uuid from the credentials provider. It is used as a prefix for compute
     * host and cluster ids and is passed to the node id and parent converters in dumpToJson.
     */
    public String hypervisorUuid = "";
    PerformanceTimer refreshAllTimer = new PerformanceTimer("vcentercache-refresh-all");
    PerformanceTimer refreshOneTimer = new PerformanceTimer("vcentercache-refresh-one");
    /**
     * The constructor reassigns this key to include the manager name, for example
     * "vcA-vcentercache-refresh-one", so each vCenter's refresh-one timing log is throttled
     * separately.
     */
    String refreshOneTimerThrottleKey = refreshOneTimer.getName();

    /**
     * Set true when a refresh runs to its end and false when one fails. The early return in
     * refresh, taken while the snapshot inventory is not yet built, leaves it unchanged.
     */
    protected boolean vcConnected = false;
    public String vCenterUuid = "";

    /**
     * The order matters: vcc must be assigned before managerName() is called to build the throttle
     * key, because managerName() reads the hostname from vcc.
     */
    public VmwareVCenter(VCenterCacheInstance v) {
        vcc = v;
        vcc.setBackpointer(this);
        virtualMachines = new HashMap<String, VirtualMachine>();
        baseDiskFinder = new BaseDiskFinder(new AddLinkedCloneToList());
        supportedSnapshotConsistencyTypes = new ArrayList<SnapshotConsistency>();
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.VM_CONSISTENT);
        hypervisorUuid = vcc.getCredentialsProvider().getVCenterUuid();
        refreshOneTimerThrottleKey = managerName() + "-" + refreshOneTimer.getName();
        // refreshVm checks this key with LogThrottler.canLog, so its timing debug line is logged
        // at most once per HOUR interval.
        LogThrottler.register(refreshOneTimerThrottleKey, LogInterval.HOUR);
    }

    public final Object getVmMapLock() {
        return vmMapLock;
    }

    @Override
    public String managerName() {
        return vcc.getVCenterHostname();
    }

    @Override
    public String displayName() {
        return managerName();
    }

    // initially false
    // after each refresh it is set to true, after the new list has been swapped in
    protected boolean ready = false;

    @Override
    public boolean ready() {
        return ready;
    }

    /**
     * Returns null for an unknown uuid. The lock keeps the lookup from racing the map swap in
     * executePostRefreshSteps.
     */
    @Override
    public VirtualMachine virtualMachineByUuid(String uuid) {
        synchronized (vmMapLock) {
            return virtualMachines.get(uuid);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while a refresh swaps in a
     * new map.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachines() {
        synchronized (vmMapLock) {
            return new ArrayList<VirtualMachine>(virtualMachines.values());
        }
    }


    /**
     * The singleton is reached through an instance method so that a subclass can substitute
     * another inventory. refresh and prepareForRefreshVm both go through this method.
     */
    @VisibleForTesting
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    @VisibleForTesting
    public JobService getJobService() {
        return JobService.getInstance();
    }

    /**
     * Full refresh. It requires a ready JobService, and, unless a property allows otherwise, a
     * built snapshot inventory. It then has vcc build a complete new VM map and passes it to
     * executePostRefreshSteps. Any failure sets vcConnected to false and surfaces as a
     * RefreshError.
     */
    @Override
    public void refresh() throws RefreshError {
        try {

            if (!getJobService().isReady()) {
                tLogger.info("skip refresh, JobService is not ready.");
                // This RefreshError is caught by the first catch below, which clears vcConnected
                // and rethrows it unchanged.
                throw new RefreshError("JobService is not ready.");
            }

            // The finally block stops and logs this timer on every path out of the try block.
            refreshAllTimer.start();

            // Refresh before the snapshot inventory is built only if this is allowed
            boolean allowHypervisorRefreshOnStartup = Constants.getAsBoolean(
                    "pelvemex.allow.hypervisor.refresh.when.snapshot.inventory.not.yet.built.on.startup", false);

            // Skipping here is not reported to the caller as an error. The map, ready and
            // vcConnected all keep their previous values.
            if (!getSnapshotInventory().isInventoryBuiltUpOnStart() && !allowHypervisorRefreshOnStartup) {
                String msg = Log
                        .log(Log.Message.VCACHE_REFRESH_FAILED_SNAPSHOT_INV_NOT_BUILT, "All VMs from : " + managerName());
                tLogger.error(msg);
                return;
            } else {
                tLogger.debug4("Proceeding refresh, SnapshotInventory is built");
            }

            PhaseTimer timer = new PhaseTimer(tLogger, "vmwareVcenter refresh " + displayName());
            timer.nextPhase("build new vm list");
            Map<String, VirtualMachine> newVirtualMachines = new HashMap<String, VirtualMachine>();
            // This empty map is never read, because executePostRefreshSteps overwrites its
            // parameter with the live map before using it.
            Map<String, VirtualMachine> prevVirtualMachines = new HashMap<String, VirtualMachine>();
            
            // vcc fills the map outside vmMapLock, so readers keep seeing the previous map for as
            // long as the query runs.
            vcc.buildNewVmList(newVirtualMachines);
            
            timer.done();

            executePostRefreshSteps(newVirtualMachines,prevVirtualMachines);
            
            vcConnected = true;
        } catch (RefreshError e) {
            vcConnected = false;
            throw e;
        } catch (Exception e) {
            vcConnected = false;
            tLogger.error("refresh failed for " + managerName() + ": " + Log.backtrace(e));
            throw new RefreshError(e.toString());
        } finally {
            refreshAllTimer.stop();
            tLogger.debug(refreshAllTimer.toString());
        }
    }

    /**
     * Indexes the new VMs' disks without holding the lock. It then swaps the map and the finder
     * under vmMapLock, posts change events against the previous map, and marks the manager ready.
     * releaseResources also calls this method, with an empty map.
     */
    protected void executePostRefreshSteps(Map<String, VirtualMachine> newVirtualMachines,
    		Map<String, VirtualMachine> prevVirtualMachines) {
    	
        PhaseTimer timer = new PhaseTimer(tLogger, "post-vmwareVcenter-refresh " + displayName());
        
        timer.nextPhase("base disk finder visits disks");
        BaseDiskFinder newBaseDiskFinder = new BaseDiskFinder(new AddLinkedCloneToList());
        // Building the new index before taking the lock keeps lookups unblocked while disks are
        // visited. The old finder stays in use until the swap.
        newBaseDiskFinder.visitDisks(newVirtualMachines.values());
        
        synchronized (vmMapLock) {
        	timer.nextPhase("handle vm changes");
        	//use prev + cur to compare; handleVmChanges broadcasts vm change events
        	prevVirtualMachines = virtualMachines;
        	virtualMachines = newVirtualMachines;
        	baseDiskFinder = newBaseDiskFinder;

        	newVirtualMachines = null;
        	newBaseDiskFinder = null;

        	// ready is passed as it stood before this refresh, so the first refresh to complete
        	// compares the new map against the persisted VM list. The timestamp is in milliseconds
        	// since the epoch.
        	handleVmChanges(prevVirtualMachines, virtualMachines, Calendar.getInstance().getTime().getTime(), ready);
        
        	// Set only after the events have been posted, and still under the lock, so a thread
        	// that sees ready as true also sees the swapped map.
        	ready = true;
        }
        timer.done();
    }
    
    /**
     * Picks the previous state to compare against and posts events through
     * VirtualMachineManagerUtil. Persisted VMs are loaded lazily on the first call. If loading
     * fails, an empty map becomes the previous state for the comparison made before the manager is
     * ready.
     */
    void handleVmChanges(Map<String, VirtualMachine> oldVms, Map<String, VirtualMachine> newVms, long timestamp, boolean isManagedReady) {
        if (!loadedPersistentVm) {
            try {
                persistentVmCache = VirtualMachineManagerUtil.loadPersistentVm(managerName(), tLogger);
            } catch (Exception ex) {
                Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, Log.backtrace(ex));
                persistentVmCache = Maps.newHashMap();
            }
            // Set even after a load failure, so the load is never retried.
            loadedPersistentVm = true;
            tLogger.info("Loaded from persistent VM, count: " + persistentVmCache.size());
        }

        Map<String, VirtualMachine> previousCopyOfVmCache = oldVms;

        if (!isManagedReady) {
            // before the first refresh completes the cache is not ready;
            // compare against the persistent vm cache instead.
            previousCopyOfVmCache = persistentVmCache;

            tLogger.info("Use the persistent vm cache for calculation.");
        } else {
            // the persistent vm cache is no longer needed once the cache is ready
            persistentVmCache = null;
        }

        VirtualMachineManagerUtil.postEventsForVmChanges(previousCopyOfVmCache, newVms, timestamp, tLogger);
    }

    /**
     * Returns a default-constructed result when vcc has no credentials provider. Otherwise it
     * returns whatever pingVcenterServer reports for the saved hostname, username and password.
     */
    private TestVcenterServerResult testVcenter() {
        TestVcenterServerResult result = new TestVcenterServerResult();
        VCenterCredentialsProvider credential = getVcc().getCredentialsProvider();
        if (credential != null) {
            TestVcenterServer testVcenter = new TestVcenterServer();
            result = testVcenter.pingVcenterServer(credential.getVCenterHostname(),
                    credential.getVCenterUsername(), credential.getVCenterPassword(), true);
        } else {
            tLogger.debug("VmwareVcenter.testVcenter is skipped credential is null.");
        }
        return result;
    }

    @Override
    public VirtualMachine refreshVm(String uuid) {
        return refreshVm(uuid, null);
    }

    /**
     * Refreshes one VM. prepareForRefreshVm starts the timer and may throw. vcc queries the VM,
     * and saveAndReturnVm stores it or falls back to the cached entry. The finally block stops the
     * timer and logs it when the throttle allows.
     */
    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        try {
            ManagedObjectReference vmMOR = prepareForRefreshVm(uuid, anotherVmUniqueKey);

            // vmMOR is null unless anotherVmUniqueKey was non-blank.
            VirtualMachine vm = vcc.queryOneVm(uuid, vmMOR, null);
            
            return saveAndReturnVm(uuid, vm);
        } finally {
            refreshOneTimer.stop();
            if (LogThrottler.canLog(refreshOneTimerThrottleKey)) {
                LogThrottler.logDebug(tLogger, refreshOneTimerThrottleKey, refreshOneTimer.toString());
            }
        }
    }

    /**
     * Starts refreshOneTimer, which refreshVm's finally block stops. Unlike refresh, this method
     * has no property override: if the snapshot inventory is not built it logs the error and
     * throws a RuntimeException.
     */
    protected ManagedObjectReference prepareForRefreshVm(String uuid, String anotherVmUniqueKey) {
        refreshOneTimer.start();
        if (!getSnapshotInventory().isInventoryBuiltUpOnStart()) {
            String msg = Log.log(Log.Message.VCACHE_REFRESH_FAILED_SNAPSHOT_INV_NOT_BUILT, "VM: " + uuid);
            tLogger.error(msg);
            // Log exception here. Callers of the method will not have the chance to log it.
            throw new RuntimeException(msg);
        } else {
            tLogger.debugByMDC("Proceeding refreshVm, SnapshotInventory is built");
        }
    
        ManagedObjectReference vmMOR = null;
        // A non-blank key becomes a VirtualMachine managed object reference. For example, "vm-42"
        // yields type "VirtualMachine" and value "vm-42". A blank or null key leaves the reference
        // null.
        if (StringUtils.isNotBlank(anotherVmUniqueKey)) {
            vmMOR = new ManagedObjectReference();
            vmMOR.setType("VirtualMachine");
            vmMOR.setVal(anotherVmUniqueKey);
        }
        return vmMOR;
    }
    
    /**
     * With a non-null VM, adds its disks to the current finder and stores it. With null, returns
     * the cached VM for the uuid, logging daily that the old entry is being used. Returns null if
     * no VM is cached.
     */
    protected VirtualMachine saveAndReturnVm(String uuid, VirtualMachine vm) {
      if (vm != null) {
            synchronized (vmMapLock) {
                baseDiskFinder.visitDisks(Lists.newArrayList(vm));
                // The entry is stored under the returned VM's own uuid(), not under the uuid
                // argument.
                virtualMachines.put(vm.uuid(), vm);
            }
            return vm;
        } else {
            vm = virtualMachineByUuid(uuid);
            if (vm != null) {
              LogThrottler.logDaily(Log.Message.VCACHE_REFRESH_FAILED_USING_OLD, vm.name(), uuid);
            }
            return vm;
        }     
    }
    
    /**
     * Returns an empty list, and touches nothing on the filesystem, when the list is null or
     * empty. Otherwise it refreshes each VM in order and drops nulls. The filesystem update then
     * receives the full input list, including uuids whose refresh returned null.
     */
    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids) throws PersistenceException, PelvemexThriftException,
            TException, PelvemexException {
        List<VirtualMachine> vmsRefreshed = new ArrayList<>();
        if (CollectionUtils.isEmpty(instanceUuids)) {
            return vmsRefreshed;
        }
        for (String instanceUuid : instanceUuids) {
            // A RuntimeException from prepareForRefreshVm ends the loop, and the filesystem update
            // below is then skipped.
            VirtualMachine vm = refreshVm(instanceUuid);
            if (vm != null) {
                vmsRefreshed.add(vm);
            }
        }

        FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        return vmsRefreshed;
    }


    /**
     * This method and the statistics, customization, revert, clone and snapshot calls that follow
     * hand their arguments unchanged to vcc and return its results, including any Throwable
     * arrays.
     */
    @Override
    public SystemStats systemPerformance() {
        return vcc.getStatsForSystem();
    }

    @Override
    public SystemStats currentSystemPerformance() {
        return vcc.getStatsForSystemCurrent();
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return vcc.getCustomizationSpecNames();
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIds) throws Exception {
        return vcc.cutomizeClones(specName, vmIds);
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        return vcc.revertVMs(vmList, snapshotList);
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds,
            CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        return vcc.importClones(baseVmId, configFileName, cloneNames, vmIds, destParam, isTemplate,
                retry, forSyncVm);
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] resultIds) throws Exception {
        return vcc.reconfigureClones(cloneNames, resultIds);
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
        return vcc.createSnapshots(vmIds, snapshotIds, signature);
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        return vcc.deleteSnapshots(vmIds, snapshotIds);
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        return vcc.deleteUnusedSnapshots(vmIds);
    }

    /**
     * Keeps only the datastores that report isOnAppliance(). A null collection from vcc yields an
     * empty list, never null.
     */
    @Override
    public List<Datastore> getAllDatastores() {
        List<Datastore> allDatastores = new ArrayList<Datastore>();
        Collection<DatastoreCacheObj> datastores = vcc.getAllDatastores();
        if (datastores != null) {
            for (DatastoreCacheObj ds : datastores) {
                if (ds.isOnAppliance()) {
                    allDatastores.add(ds);
                }
            }
        }
        return allDatastores;
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        List<Datastore> allDs = getAllDatastores();
        for (Datastore ds : allDs) {
            // Every entry comes from getAllDatastores, so each one is a DatastoreCacheObj and the
            // cast holds. The match is an exact, case-sensitive comparison of names, and the first
            // match is returned, or null if none matches.
            if (((DatastoreCacheObj) ds).isOnAppliance() && ds.getName().equals(dsName)) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Works like getDatastoreByName but compares the datastore's managed object reference string,
     * such as a value from vcc.
     */
    public Datastore getDatastoreByMor(String datastoreMor) {
        List<Datastore> allDs = getAllDatastores();
        for (Datastore ds : allDs) {
            if (((DatastoreCacheObj) ds).isOnAppliance() && (((DatastoreCacheObj) ds).getDatastoreMOR().equals(datastoreMor))) {
                return ds;
            }
        }
        return null;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.VMWARE;
    }

    /**
     * File names written by dumpToJson and generateVmsNoAttributeRename. The hosts and VM dumps
     * use the literals "hosts.json" and "vms.json".
     */
    public static final String VMS_XSTREAM_FILESNAME = "vms.xstream.json";
    public static final String VMS_XSTREAM_ERROR_FILESNAME = "vms.xstream.ERROR";
    public static final String NODES_FILENAME = "nodes.json";
    public static final String NODES_ERROR_FILENAME = "nodes.json.ERROR";
    public static final String VCENTER_PRIVILEGES_FILENAME = "vcenter-privileges.json";
    public static final String VCENTER_PRIVILEGES_ERROR_FILENAME = "vcenter-privileges.json.ERROR";
    public static final String DATASTORE_FILENAME = "datastores.json";
    public static final String DATASTORE_ERROR_FILENAME = "datastores.json.ERROR";
    public static final String DUMPJSON_ERROR_FILENAME = "dump.json.ERROR";
    
    /**
     * Configures one XStream JSON writer. It then writes hosts.json, datastores.json,
     * vcenter-privileges.json, nodes.json and vms.json in that order, with one JSON object per
     * line. Each section has its own try block, so a failing section writes its .ERROR file and
     * the later sections still run. Anything that escapes them is written to dump.json.ERROR.
     */
    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        XStream stream = Util.createXStreamForJsonDump();
        stream.alias("vmfile", VmwareVirtualMachine.File.class);
        stream.alias("vdisk", VmwareVirtualMachine.Disk.class);
        stream.alias("vm", VmwareVirtualMachine.class);
        // These VM fields are left out of the dump.
        stream.omitField(VmwareVirtualMachine.class, "performanceInstance");
        stream.omitField(VmwareVirtualMachine.class, "vmManager");
        // Hide the trailing underscores of the field names.
        stream.aliasField("_name", VmwareVirtualMachine.class, "name_");
        stream.aliasField("uuid", VmwareVirtualMachine.class, "uuid_");
        stream.aliasField("hostname", VmwareVirtualMachine.class, "hostname_");
        stream.aliasField("template", VmwareVirtualMachine.class, "template_");
        stream.aliasField("powerState", VmwareVirtualMachine.class, "powerState_");
        stream.aliasField("supportMode", VmwareVirtualMachine.class, "supportMode_");
        stream.aliasField("typeDescription", VmwareVirtualMachine.class, "typeDescription_");
        stream.aliasField("swapFile", VmwareVirtualMachine.class, "swapFile_");
        stream.aliasField("disks", VmwareVirtualMachine.class, "disks_");
        stream.aliasField("files", VmwareVirtualMachine.class, "files_");

        stream.aliasField("uuid", VmwareVirtualMachine.Disk.class, "uuid_");
        stream.aliasField("label", VmwareVirtualMachine.Disk.class, "label_");
        stream.aliasField("displayPath", VmwareVirtualMachine.Disk.class, "displayPath_");
        stream.aliasField("supportMode", VmwareVirtualMachine.Disk.class, "supportMode_");
        stream.aliasField("typeDescription", VmwareVirtualMachine.Disk.class, "typeDescription_");
        stream.aliasField("dataFiles", VmwareVirtualMachine.Disk.class, "dataFiles_");
        stream.aliasField("configFiles", VmwareVirtualMachine.Disk.class, "configFiles_");
        stream.aliasField("baseExtents", VmwareVirtualMachine.Disk.class, "baseExtents_");
        stream.aliasField("diskMode", VmwareVirtualMachine.Disk.class, "diskMode_");

        stream.aliasField("path", VmwareVirtualMachine.File.class, "path_");
        stream.aliasField("type", VmwareVirtualMachine.File.class, "type_");

        // These converters are given hypervisorUuid and apply to every VmwareNode serialized with
        // this stream, both in hosts.json and in nodes.json.
        stream.registerLocalConverter(VmwareNode.class, "id", new VirtualNodeIdConverter(hypervisorUuid,
                stream.getMapper(), stream.getReflectionProvider()));
        stream.registerLocalConverter(VmwareNode.class, "parent", new VirtualNodeParentChildConverter(
                hypervisorUuid, stream.getMapper(), stream.getReflectionProvider()));
        // children is written as an implicit collection and then gets its own converter, like the
        // parent link.
        stream.addImplicitCollection(VmwareNode.class, "children", "children", VmwareNode.class);
        stream.registerLocalConverter(VmwareNode.class, "children", new VirtualNodeParentChildConverter(
                hypervisorUuid, stream.getMapper(), stream.getReflectionProvider()));

        // A single stream variable is shared by all sections. Each section's finally block closes
        // it and sets it to null, so a later section that fails before opening its file does not
        // close an earlier stream again.
        FileOutputStream out = null;
        try {
            try {
                try {
                    File outFile = new File(outputDirectory, "hosts.json");
                    out = new FileOutputStream(outFile);
                    // Only Host nodes go into hosts.json. nodes.json below takes every node from
                    // getAllVirtualNodes.
                    List<VirtualNode.Type> types = new ArrayList<VirtualNode.Type>();
                    types.add(VirtualNode.Type.Host);
                    Collection<VirtualNode> hosts = vcc.getNodes(types);
                    if (hosts != null) {
                        for (VirtualNode h : hosts) {
                            stream.toXML(h, out);
                            out.write('\n');
                        }
                    }
                } catch (Throwable t) {
                    tLogger.debug(t.toString());
                    try {
                        // The catch above takes any Throwable, Errors included. The backtrace then
                        // goes to a separate error file next to the partial output.
                        FileWriter fw = new FileWriter(new File(outputDirectory, "hosts.json.ERROR"));
                        fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                        fw.close();
                    } catch (IOException ex) {
                        tLogger.debug(ex.toString());
                    }
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            }

            try {
                File datastoreFile = new File(outputDirectory, DATASTORE_FILENAME);
                out = new FileOutputStream(datastoreFile);
                Collection<DatastoreCacheObj> datastores = vcc.getAllDatastores();
                if (datastores != null) {
                    for (DatastoreCacheObj d : datastores) {
                        stream.toXML(d, out);
                        out.write('\n');
                    }
                }
            } catch (Throwable t) {
                tLogger.debug(t.toString());
                try {
                    FileWriter fw = new FileWriter(new File(outputDirectory, DATASTORE_ERROR_FILENAME));
                    fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                    fw.close();
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            }

            try {
                File privilegeFile = new File(outputDirectory, VCENTER_PRIVILEGES_FILENAME);
                out = new FileOutputStream(privilegeFile);
                // The result is serialized as a single object with no trailing newline, unlike the
                // per-line sections.
                TestVcenterServerResult result = testVcenter();
                stream.toXML(result, out);
            } catch (Throwable t) {
                tLogger.debug(t.toString());
                try {
                    FileWriter fw = new FileWriter(new File(outputDirectory, VCENTER_PRIVILEGES_ERROR_FILENAME));
                    fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                    fw.close();
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            }

            try {
                File outFile = new File(outputDirectory, NODES_FILENAME);
                out = new FileOutputStream(outFile);
                Collection<VirtualNode> nodes = vcc.getAllVirtualNodes();
                if (nodes != null) {
                    for (VirtualNode n : nodes) {
                        stream.toXML(n, out);
                        out.write('\n');
                    }
                }
            } catch (Throwable t) {
                tLogger.debug(t.toString());
                try {
                    FileWriter fw = new FileWriter(new File(outputDirectory, NODES_ERROR_FILENAME));
                    fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                    fw.close();
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            }

            // datastores.json has already been written with these fields. Omitting them now
            // affects only DatastoreCacheObj instances reached while the VMs are serialized.
            stream.omitField(DatastoreCacheObj.class, "virtualMachineMors");
            stream.omitField(DatastoreCacheObj.class, "mountedHostMors");
            
            try {
                File vmFile = new File(outputDirectory, "vms.json");
                out = new FileOutputStream(vmFile);
                ArrayList<VirtualMachine> vms;
                // Serialization runs over a copy, so vmMapLock is not held while writing to the
                // file.
                synchronized (vmMapLock) {
                    vms = new ArrayList<VirtualMachine>(allVirtualMachines());
                }
                for (VirtualMachine m : vms) {
                    stream.toXML(m, out);
                    out.write('\n');
                }
            } catch (Throwable t) {
                tLogger.debug(t.toString());
                try {
                    FileWriter fw = new FileWriter(new File(outputDirectory, "vms.json.ERROR"));
                    fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                    fw.close();
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (IOException ex) {
                    tLogger.debug(ex.toString());
                }
            } 
            
            // This property read passes no default argument. When it is true, a second VM dump is
            // written with raw field names.
            boolean generateVmsNoAttributeRename = Constants.getAsBoolean("pelvemex.tps.vmware.vms.json.noattributerename.enable");
            if (generateVmsNoAttributeRename) {
            	generateVmsNoAttributeRename(outputDirectory);
            }
            
        } catch (Throwable t) {
            tLogger.debug(t.toString());
            try {
                FileWriter fw = new FileWriter(new File(outputDirectory, DUMPJSON_ERROR_FILENAME));
                fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                fw.close();
            } catch (IOException ex) {
                tLogger.debug(ex.toString());
            }
        }
    }


    /**
     * Writes every cached VM to vms.xstream.json using a plain XStream with the Jettison driver
     * and no aliases, so fields such as uuid_ keep their trailing underscore. Node parent and
     * children links are left out instead of being converted. Failures go to vms.xstream.ERROR.
     */
    private void generateVmsNoAttributeRename(File outputDirectory) {
        XStream stream = new XStream(new JettisonMappedXmlDriver());
        stream.omitField(VmwareVirtualMachine.class, "performanceInstance");
        stream.omitField(VmwareVirtualMachine.class, "vmManager");
        stream.omitField(VmwareNode.class, "children");
        stream.omitField(VmwareNode.class, "parent");

        FileOutputStream out = null;
        try {
            File vmFile = new File(outputDirectory, VMS_XSTREAM_FILESNAME);
            out = new FileOutputStream(vmFile);
            ArrayList<VirtualMachine> vms;
            synchronized (vmMapLock) {
                vms = new ArrayList<VirtualMachine>(virtualMachines.values());
            }
            for (VirtualMachine m : vms) {
                stream.toXML(m, out);
                out.write('\n');
            }
        } catch (Throwable t) {
            tLogger.debug(t.toString());
            try {
                FileWriter fw = new FileWriter(new File(outputDirectory, VMS_XSTREAM_ERROR_FILESNAME));
                fw.write("Uncaught exception: " + Log.backtrace(t) + "\n");
                fw.close();
            } catch (IOException ex) {
                tLogger.debug(Log.backtrace(ex));
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException ex) {
                tLogger.debug(ex.toString());
            }
        }
    }

    /**
     * Returns true for any spec name, null included.
     */
    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return true;
    }

    /**
     * A null default datastore name becomes an empty string, so every CloneDest's "default" entry
     * is a string.
     */
    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        String datastoreName = vcc.getLocalDefaultDatastoreName();
        if (datastoreName == null) {
            datastoreName = "";
        }
        List<CloneDest> result = getVirtualNodes(managerName, datastoreName);
        if (result.isEmpty()) {
            tLogger.info("getCloneDestinations() returns empty for manager name: " + managerName);
        }
        return result;
    }

    /**
     * Returns null when the VM is not cached, when vcc has no base VM info for it, or when a
     * PelvemexException occurs. Otherwise it builds a CloneDest from the VM's resource pool, or
     * from its host when no pool is recorded, using the local default datastore and the recorded
     * folder.
     */
    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        VirtualMachine vm = virtualMachineByUuid(vmUuid);
        if (vm == null) {
            tLogger.debug("vm not found for preferred clone destination for vm: " + vmUuid + ", vcenter: "
                    + managerName());
            return null;
        } else {
            try {
                VCenterCacheInstance.CloneDestination destination = vcc.getBaseVmInfo(vmUuid);
                if (destination == null) {
                    tLogger.debug("no preferred clone destination found for vm: " + vmUuid + ", vcenter: "
                            + managerName());
                    return null;
                }

                String resourcePath = null;
                String displayName = null;
                String id = null;
                VirtualNode.Type type = null;
                boolean isStandAloneHost = false;
                boolean isPopulated = false;
                // A custom resource pool is used as the destination itself. Any other pool is
                // replaced by its parent node.
                if (destination.getResourcePoolMORVal() != null) {
                    VirtualNode poolNode = vcc.getNodeById(destination.getResourcePoolMORVal());
                    if (poolNode != null) {
                        if (((VmwareNode) poolNode).isCustomResourcePool()) {
                            resourcePath = poolNode.getPath();
                            displayName = poolNode.getName();
                            id = poolNode.getId();
                            type = poolNode.getType();
                            isPopulated = true;
                        } else { // not a custom resource pool: use its parent node
                            VirtualNode parentNode = poolNode.getParent();
                            resourcePath = parentNode.getPath();
                            displayName = parentNode.getName();
                            id = parentNode.getId();
                            type = parentNode.getType();
                            isPopulated = true;
                        }
                    }
                } else {
                    // Without a pool, the host reference is looked up, and the node is cast to
                    // ComputeResourceNode to read its standalone flag.
                    VirtualNode hostNode = vcc.getNodeById(destination.getHostSystemMORVal());
                    if (hostNode != null) {
                        resourcePath = hostNode.getPath();
                        displayName = hostNode.getName();
                        id = hostNode.getId();
                        type = hostNode.getType();
                        isStandAloneHost = ((ComputeResourceNode) hostNode).getStandAloneHost();
                        isPopulated = true;
                    }
                }

                CloneDest config = null;
                // isPopulated stays false when the pool or host lookup returned null. In that case
                // a warning is logged and null is returned.
                if (isPopulated) {
                    Map<String, String> datastores = new HashMap<String, String>();
                    datastores.put("default", vcc.getLocalDefaultDatastoreName());
                    config = new CloneDest(vcc.getVCenterHostname(), datastores,
                            destination.getFolderMORVal(), id, displayName, resourcePath, type,
                            VirtualMachineManager.Type.VCENTER, isStandAloneHost);
                    tLogger.debug("found prefer clone destination for vmId: " + vmUuid + ", " + config.toString());
                } else {
                    tLogger.warn("Host or ResourcePool is not populated. No prefer clone destination for vmId: "
                            + vmUuid);
                }
                return config;
            } catch (PelvemexException ex) {
                tLogger.debug("Failed to getCloneDestForVm(): " + Log.backtrace(ex));
                return null;
            }
        }
    }

    /**
     * A blank datastoreId uses the local default datastore name, which, unlike in the
     * single-argument variant, may stay null. An id that vcc cannot resolve returns an empty list
     * before any nodes are read.
     */
    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
        List<CloneDest> result = new ArrayList<CloneDest>();
        String datastoreName = vcc.getLocalDefaultDatastoreName();
        if (!StringUtils.isBlank(datastoreId)) {
            DatastoreCacheObj datastore = vcc.getDatastore(datastoreId);
            if (datastore == null) {
                return result;
            }
            datastoreName = datastore.getName();
        }
        result = getVirtualNodes(managerName, datastoreName);
        if (result.isEmpty()) {
            tLogger.info("getCloneDestinations() returns empty for manager name: " + managerName);
        }
        return result;
    }

    /**
     * datastoreId is ignored; the single-argument lookup decides the result.
     */
    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        return getPreferredCloneDestination(vmUuid);
    }

    /**
     * Returns the file name of the first entry in list order whose new name is a .vmx or .vmtx
     * file, with a trailing ".pelvemex" stripped. For example, "/vols/a/vm1.vmx.pelvemex" gives
     * "vm1.vmx". Returns null when nothing matches.
     */
    public static String findVmConfig(List<CloneSnapshotFileName> names) {
        // names must be non-null. Entries matching none of the four suffixes are skipped. A name
        // ending in ".vmx.pelvemex" does not end in ".vmx", so the branches never overlap, and
        // lastIndexOf('.') strips exactly the ".pelvemex" part.
        for (CloneSnapshotFileName name : names) {
            if (name.getNewName().endsWith(".vmx")) {
                File file = new File(name.getNewName());
                return file.getName();
            } else if (name.getNewName().endsWith(".vmtx")) {
                File file = new File(name.getNewName());
                return file.getName();
            } else if(name.getNewName().endsWith(".vmx.pelvemex")) {
                String realName = name.getNewName().substring(0, name.getNewName().lastIndexOf('.'));
                File file = new File(realName);
                return file.getName();
            } else if(name.getNewName().endsWith(".vmtx.pelvemex")) {
                String realName = name.getNewName().substring(0, name.getNewName().lastIndexOf('.'));
                File file = new File(realName);
                return file.getName();
            }
        }
        return null;
    }

    /**
     * Keeps the list order. A null or empty input returns an empty list.
     */
    public static List<String> getNewNamesFromCloneSnapshotFileNames(List<CloneSnapshotFileName> names) {
        List<String> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(names)) {
            for (CloneSnapshotFileName name : names) {
                result.add(name.getNewName());
            }
        }
        return result;
    }

    /**
     * Builds a CloneDest whose datastore map has the single key "default". The standalone-host
     * flag is read only from ComputeResourceNode instances and is false for other nodes.
     */
    public static class CloneDestAdapter {

        public static CloneDest toCloneDest(String vcenterHostName, String datastoreName, String folderId, VirtualNode node) {
            boolean isStandAloneHost = false;
            if (node instanceof ComputeResourceNode) {
                isStandAloneHost = ((ComputeResourceNode) node).getStandAloneHost();
            }

            Map<String, String> datastores = new HashMap<String, String>();
            datastores.put("default", datastoreName);
            return new CloneDest(vcenterHostName, datastores, folderId, node.getId(),
                    node.getName(), node.getPath(), node.getType(), VirtualMachineManager.Type.VCENTER,
                    isStandAloneHost);
        }
    }


    /**
     * Always returns exactly one element, which is null when the uuid is not cached. This is why
     * onVmConfigChanged checks each VM for null.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        Collection<VirtualMachine> allVMs = new ArrayList<VirtualMachine>();
        allVMs.add(virtualMachineByUuid(uuid));
        return allVMs;
    }

    @Override
    public VirtualMachineManager.Type getType() {
        return VirtualMachineManager.Type.VCENTER;
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect this manager.
     */
    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    public VCenterCacheInstance getVcc() {
        return vcc;
    }

    /**
     * Collects on-appliance nodes in four passes: custom resource pools, then hosts, then
     * clusters, then compute resources. The result keeps that order. Each pass casts the nodes to
     * the node interface it filters on.
     */
    protected List<CloneDest> getVirtualNodes(String managerName, String datastoreName) {
        List<CloneDest> result = new ArrayList<CloneDest>();

        List<VirtualNode.Type> types = new ArrayList<VirtualNode.Type>();
        types.add(VirtualNode.Type.ResourcePool);
        for (VirtualNode node : vcc.getNodes(types)) {
            // Resource pools must be both custom and on the appliance. The other three node types
            // need only the on-appliance check.
            if (((VmwareNode) node).isCustomResourcePool() && ((OnApplianceNode) node).getIsOnAppliance()) {
                result.add(CloneDestAdapter.toCloneDest(managerName, datastoreName, null, node));
            }
        }

        types.clear();
        types.add(VirtualNode.Type.Host);
        for (VirtualNode node : vcc.getNodes(types)) {
            if (((ComputeResourceNode) node).getIsOnAppliance()) {
                result.add(CloneDestAdapter.toCloneDest(managerName, datastoreName, null, node));
            }
        }

        types.clear();
        types.add(VirtualNode.Type.ClusterComputeResource);
        for (VirtualNode node : vcc.getNodes(types)) {
            if (((OnApplianceNode) node).getIsOnAppliance()) {
                result.add(CloneDestAdapter.toCloneDest(managerName, datastoreName, null, node));
            }
        }

        types.clear();
        types.add(VirtualNode.Type.ComputeResource);
        for (VirtualNode node : vcc.getNodes(types)) {
            if (((OnApplianceNode) node).getIsOnAppliance()) {
                result.add(CloneDestAdapter.toCloneDest(managerName, datastoreName, null, node));
            }
        }

        return result;
    }

    /**
     * Accepts only a Map from VM instance uuid to config-change time in milliseconds; any other
     * event type is ignored. Null timestamps and unknown uuids, which yield a null VM, are
     * skipped.
     */
    @Override
    public void onVmConfigChanged(Object eventData) {
        if (eventData instanceof Map) {
            Map<String, Long> vmInstanceUuidToTimestampMap = (Map) eventData;
            Set<String> vmInstanceUuids = vmInstanceUuidToTimestampMap.keySet();
            for (String vmInstanceUuid : vmInstanceUuids) {
                Collection<VirtualMachine> virtualMachines = allVirtualMachinesByUuid(vmInstanceUuid);
                Long configChangeTimestamp = vmInstanceUuidToTimestampMap.get(vmInstanceUuid);
                if (configChangeTimestamp != null) {
                    for (VirtualMachine vm : virtualMachines) {
                        if (vm != null) {
                            vm.setLastConfigChangedTimeInMs(configChangeTimestamp);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        // Reads from whichever finder the last full refresh installed, including any VMs that
        // refreshVm has visited since then.
        return baseDiskFinder.getSharedDisks(null);
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        // Always returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public void powerOnVm(String vmMor) throws VirtualMachineOperationException {
        vcc.poweredOnVm(vmMor);
    }

    @Override
    public void powerOffVm(String vmMor) throws VirtualMachineOperationException {
        vcc.poweredOffVm(vmMor);
    }

    @Override
    public void removeVmFromInventory(String vmMor) throws VirtualMachineOperationException {
        vcc.removeVmFromInventory(vmMor);
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        return vcc.addDisks(instanceUuidOrMors, vmdkFiles);
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        return vcc.deleteDisks(instanceUuidOrMor, vmdkFiles);
    }

    @Override
    public boolean isConnected() {
        return vcConnected;
    }

    /**
     * Destroys vcc first. When deleteVMs is true, an empty map is swapped in through
     * executePostRefreshSteps, which posts change events comparing the old VMs with none and
     * leaves ready set to true.
     */
    @Override
    public void releaseResources(boolean deleteVMs) {
        vcc.destroy();
        if (deleteVMs) {
            Map<String, VirtualMachine> newVMs = Maps.newHashMap();
            Map<String, VirtualMachine> prevVirtualMachines = virtualMachines;
            executePostRefreshSteps(newVMs, prevVirtualMachines);
        }
    }

    @Override
    public void updateCredentials(String host, String username, String password) throws RefreshError {
        // Builds a config with id 0 and the VMWARE type name. Only the credentials provider is
        // replaced; hypervisorUuid keeps its current value.
        VcenterConfigSo so = new VcenterConfigSo(0, host, username, password, HypervisorType.VMWARE.name());
        vcc.setCredentialsProvider(new SavedCredentialsProvider(so));
    }

    @Override
    public String relocateVm(VirtualMachine vm, String datastoreMor) throws VirtualMachineOperationException,
            VirtualMachineOperationConfigException, RefreshError {
        return vcc.relocate(vm, datastoreMor);
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskMor)
            throws VirtualMachineOperationException, VirtualMachineOperationConfigException, RefreshError {
        return vcc.getRelocateStatus(pelvemexUuid, instanceUuid, taskMor);
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException,
            VirtualMachineOperationConfigException, RefreshError {
        return vcc.cancelRelocate(taskInfo);
    }

    @Override
    public String getHypervisorUuid() {
        return hypervisorUuid;
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        this.hypervisorUuid = hypervisorUuid;
    }

    /**
     * Returns copies of on-appliance Host nodes so that the cached nodes keep their raw ids. With
     * hypervisorUuid "abc", an id "host-1" becomes "abc-host-1", and the parent id gets the same
     * prefix. Returns null when vcc has no Host nodes, and an empty collection when none of them
     * is on the appliance.
     */
    @Override
    public Collection<ComputeResource> getComputeHosts() {
        List<VirtualNode.Type> types = new ArrayList<VirtualNode.Type>();
        types.add(VirtualNode.Type.Host);
        Collection<VirtualNode> nodes = vcc.getNodes(types);

        if (CollectionUtils.isNotEmpty(nodes)) {
            Collection<ComputeResource> computeNodes = new ArrayList<ComputeResource>(nodes.size());
            for (VirtualNode node : nodes) {
                if (((ComputeResourceNode) node).getIsOnAppliance()) {
                    HostNode computeNode = new HostNode((HostNode) node);
                    if (StringUtils.isNotBlank(hypervisorUuid)) {
                        computeNode.setId(hypervisorUuid + "-" + computeNode.getId());
                        computeNode.setParentId(hypervisorUuid + "-" + computeNode.getParentId());
                    }
                    computeNodes.add(computeNode);
                }
            }
            return computeNodes;
        }

        return null;
    }

    /**
     * Works like getComputeHosts for cluster nodes, except that only the id is prefixed; the
     * parent id is left as it is.
     */
    @Override
    public Collection<ComputeResource> getComputeClusters() {
        List<VirtualNode.Type> types = new ArrayList<VirtualNode.Type>();
        types.add(VirtualNode.Type.ClusterComputeResource);
        Collection<VirtualNode> nodes = vcc.getNodes(types);

        if (CollectionUtils.isNotEmpty(nodes)) {
            Collection<ComputeResource> computeNodes = new ArrayList<ComputeResource>(nodes.size());
            for (VirtualNode node : nodes) {
                if (((ComputeResourceNode) node).getIsOnAppliance()) {
                    ClusterNode computeNode = new ClusterNode((ClusterNode) node);
                    if (StringUtils.isNotBlank(hypervisorUuid)) {
                        String id = hypervisorUuid + "-" + computeNode.getId();
                        computeNode.setId(id);
                    }
                    computeNodes.add(computeNode);
                }
            }
            return computeNodes;
        }

        return null;
    }

    @Override
    public void setOtherConfigs(String otherConfigs) {
        //In VmwareVCenter this one is not needed, no need to support.
    }

    @Override
    public String getOtherConfigs() {
        //In VmwareVCenter this one is not needed, no need to support.
        return null;
    }
}
