/*
 * Keeps a cached picture of one vCenter and runs VM operations against it through a small pool of
 * vCenter connections. buildVcenterObjects fills the cache in a fixed order. It queries datastores
 * first, which also yields the MORs of VMs on appliance datastores, then VMs, hosts, compute
 * resources and customization specs, and builds a fresh node tree that is swapped in under
 * cacheSyncLock. Every vCenter call brackets its work with useConnection and closeConnection, so
 * garbageCollectConnections can log out retired connections once no caller holds them. Clone
 * import, reconfiguration, snapshot, power and relocate calls submit vCenter tasks and block in
 * waitTasks until each finishes, fails or times out. login(true) must run before the first build
 * so that a connection is stored.
 */
package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.JobService;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.SyncVmFileLevelRestoreFileNotFound;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.MultiValueLogThrottler;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;
import com.pelvemex.util.VasaUtil;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.ComputeResourceNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.GlobalDuplicateUuidDetector;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SnapshotNotFoundException;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.SyncReplSecondaryUuidUpdatesService;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.TagCollectionImpl;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareTagCollection;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.pelvemex.vm.vcenter.VmwareVmFileFlags;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ArrayOfCustomFieldDef;
import com.vmware.vim25.ArrayOfCustomFieldValue;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfHostFileSystemMountInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualUSBController;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;
import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

// Cache of information read from a vCenter, together with a pool of
// vCenter connections used to query it.

public class VCenterCacheInstance {

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");
    /**
     * Prefix of the snapshot names that searchUnusedSnapshots looks for; createSnapshots writes
     * the same text as a literal when it names a snapshot. In searchUnusedSnapshots, everything
     * after the prefix is parsed as a creation time in milliseconds.
     */
    private static final String SNAPSHOT_PREFIX = "pelvemex-snapshot-";

	// This is the key we use for storing the snapshot timestamp as extra configuration to
	// vm.
    static final String PELVEMEX_SNAPSHOT_KEY = "pelvemex.snapshot".intern();
    /**
     * Only a run of digits after the prefix matches, so snapshots that createSnapshots names from
     * a non-numeric signature never become candidates for deleteUnusedSnapshots.
     */
    static final String UNUSED_SNAPSHOTS_PATTERN = SNAPSHOT_PREFIX + "\\d+";
    /**
     * This matches names such as "pelvemex-snapshot-42": the prefix followed by one or more digits.
     */
    static Pattern pattern = Pattern.compile(UNUSED_SNAPSHOTS_PATTERN);
    /**
     * Extra-config key that createDeleteDiskConfigSpec sets, in the same reconfigure that removes
     * the disks, to the time the disks were deleted.
     */
    static final String PELVEMEX_DELETE_FLR_DISK_KEY = "pelvemex.delete.flr.disks".intern();
    /**
     * SimpleDateFormat keeps mutable state between calls, so every use of this shared instance
     * goes through the static synchronized getDateString.
     */
    static final SimpleDateFormat vmAnnotationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // timers for clone, reconfigure and snapshot operations
    private PerformanceTimer importCloneTimer = new PerformanceTimer("import_clones");
    private PerformanceTimer reconfigureCloneTimer = new PerformanceTimer("reconfigure_clones");
    /**
     * deleteDisks starts and stops this timer as well, so its figures mix disk additions and disk
     * deletions.
     */
    private PerformanceTimer reconfigureAddDisksTimer = new PerformanceTimer("reconfigure_add_disks");
    private PerformanceTimer snapshotCreateTimer = new PerformanceTimer("snapshot_create");
    private PerformanceTimer snapshotDeleteTimer = new PerformanceTimer("snapshot_delete");

    /**
     * Default contentIdOrUuid of FileBackingInfoStruct, and the uuid given to every chain file and
     * VVol extent file that addDisksInternal attaches to a disk.
     */
    public static final String NO_UUID = "pelvemex_generated_file_uuid".intern();
    /**
     * Default diskMode of FileBackingInfoStruct, kept only when a backing type is not recognized.
     */
    public static final String PERSISTENT_DISK_LABEL = "persistent".intern();
    /**
     * Default description of FileBackingInfoStruct; getFileBackingInfoStruct overwrites it for
     * every recognized backing type.
     */
    public static final String EMPTY_STRING = "".intern();

    // This lock guards swapping in the rebuilt cache: customizedSpecs,
    // nodeCacheManager and the ready flag.
    private final Object cacheSyncLock = new Object();

    // This lock guards the morToDatastoreCacheObjMap.
    private final Object cachedDatastoreLock = new Object();

    // The vCenterCredentialsProvider can provide login credentials to the vCenter.
    private DatastoreIpAddressProvider ipAddressProvider;
    /**
     * Read again on every login, so a provider swapped in with setCredentialsProvider takes effect
     * at the next login. The constructor also dereferences it to name the duplicate-UUID detector,
     * so it must be non-null when the instance is built.
     */
    private VCenterCredentialsProvider vCenterCredentialsProvider;

    /**
     * The placeholder is returned only while the provider is null; the value appears in log
     * messages and as the source instance of the tag collections built for each VM.
     */
    public String getVCenterHostname()
    {
        if (vCenterCredentialsProvider != null) {
            return vCenterCredentialsProvider.getVCenterHostname();
        } else {
            return "noCredentials";
        }
    }

    // types, attributes, etc.
    public static String TYPE_DATASTORE = "Datastore".intern();
    /**
     * Used as the MOR type whenever a VM reference is built by hand from a stored MOR value, as in
     * queryOneVm, queryVmsInBatches and the power, inventory and disk operations.
     */
    public static String TYPE_VM = "VirtualMachine".intern();
    public static String TYPE_HOST = "HostSystem".intern();
    public static String TYPE_COMPUTE_RESOURCE = "ComputeResource".intern();
    public static String TYPE_CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource".intern();
    public static String TYPE_TASK = "Task".intern();
    public static String ATTR_NAME = "name".intern();
    public static String ATTR_HOST = "host".intern();
    public static String ATTR_RESOURCE_POOL = "resourcePool".intern();
    /**
     * buildHostNodeCache reads this property to find each host's NAS mounts and decide whether the
     * host sees an appliance datastore.
     */
    public static String ATTR_CONFIG_MOUNTINFO = "config.fileSystemVolume.mountInfo".intern();
    public static String ATTR_SUMMARY_URL = "summary.url".intern();
    public static String ATTR_SUMMARY_TYPE = "summary.type".intern();
    public static String ATTR_SUMMARY_ACCESSIBLE = "summary.accessible".intern();
    public static String ATTR_INFO = "info".intern();
    public static String ATTR_VM = "vm".intern();

    private static final Pattern vCenterDatastoreUrlPattern = Pattern.compile("^(netfs||sanfs)://([^/]+)/(.*)$");
    // "[datastore] path"
    private static final Pattern datastorePathPattern = Pattern.compile("^\\[([^\\]]+)\\] (.*)$");
    // url-escaped '/', '\' and '%'
    private static final Pattern slashPattern = Pattern.compile("%2[Ff]");
    private static final Pattern backslashPattern = Pattern.compile("%5[Cc]");
    /**
     * unescapeVmName applies this pattern after the other two, so an escaped percent followed by
     * "2F" yields a literal "%2F" instead of turning into a slash.
     */
    private static final Pattern percentPattern = Pattern.compile("%25");
    /**
     * Keyed by datastore MOR value. queryDatastores replaces the whole map under
     * cachedDatastoreLock instead of editing it, so a failed refresh leaves the previous map in
     * place.
     */
    Map<String, DatastoreCacheObj> morToDatastoreCacheObjMap = new HashMap<>();
    /**
     * Always the live values() view of morToDatastoreCacheObjMap. Removing an element through its
     * iterator, as deleteDatastore does, also removes the mapping from the map.
     */
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();
    /**
     * Keyed by vCenter instance UUID. addDisksInternal resets the list for a VM and fills it with
     * VVol extent and swap files, and addAllFilesToVm later adds those files to VVol VMs. addDisks
     * must therefore run before addAllFilesToVm for the same VM, which buildCachedVirtualMachines
     * keeps.
     */
    private Map<String, List<VmwareVirtualMachine.File>> vmUuidVVolFilesMap = new HashMap<>();
    /**
     * Collection starts on the first build that sets ready and stops in destroy; host nodes and
     * VmwareVirtualMachine objects receive this same instance.
     */
    protected VCenterPerformanceInstance vCenterPerformance;
    /**
     * Zero makes the first seven-day check in okToLogUnsupportedVms pass, because zero is never
     * later than the current time minus seven days.
     */
    protected long lastUnsupportedVmAlertTimeMillis = 0L;
    protected long lastMissingDisksAlertTimeMillis = 0L;
    /**
     * Replaced, not edited, at the end of each successful build, and getCustomizationSpecNames
     * hands out the list itself.
     */
    List<String> customizedSpecs = new ArrayList<>();

    // This list contains the reused connections.
    private final Object connectionListLock = new Object();
    /**
     * The head is the connection useConnection hands out. Older entries are retired and stay
     * listed until their use count drops to zero and garbageCollectConnections logs them out.
     */
    private Deque<VcConnection> connectionList = new LinkedList<>();
    /**
     * Becomes true after the first successful build (or setIsReady) and false in destroy;
     * queryOneVm and getCachedVirtualMachineInfoList return null while it is false.
     */
    private boolean ready = false;
    /**
     * Must be set through setBackpointer before VMs are built or listed.
     * buildCachedVirtualMachines passes it to each VmwareVirtualMachine and to the global
     * duplicate check, and getCachedVirtualMachineInfoList reads all VMs from it.
     */
    private VirtualMachineManager vmManager;
    /**
     * buildVcenterObjects swaps in a new tree, while queryOneVm and queryVmsInBatches edit the
     * current tree in place; all of these hold cacheSyncLock.
     */
    VmwareNodeCacheManager nodeCacheManager;
    private MultiValueLogThrottler vmLogThrottler;

    // Cached name of the datastore mounted at /pelvemex on the appliance.
    private String datastoreName_ = null;
    private DuplicateUuidDetector dupUuidDetector;
    private static final int MAX_DEVICE_PER_SCSI_CONTROLLER = 15;
    /**
     * Used only when the configuration property is unset. Entries are matched as prefixes of the
     * API version, so "7.0" also accepts "7.0.3".
     */
    private static final String defaultSupportedVcenterVersions = "6.5,6.7,7.0";

    /**
     * Chooses which spec ReconfigureVmTask builds for each VM: a UUID reset, added disks, or
     * removed disks.
     */
    private enum ReconfigTaskType {
        RESET_UUIDS,
        ADD_DISKS,
        DELETE_DISKS
    }

    /**
     * Loaded once when the class initializes; the static block below builds the display text from
     * it, so this field has to be declared before that block.
     */
    @VisibleForTesting
    protected static final List<String> supportedVCenterVersions = new ArrayList<>(Arrays.asList(
            Constants.getAsArray("pelvemex.vmware.vcenter.supported.versions", defaultSupportedVcenterVersions)));
    /**
     * Written by the static block. For example, the entries 6.5, 6.7 and 7.0 give "6.5, 6.7 and
     * 7.0", and an empty list gives "none".
     */
    @VisibleForTesting
    protected static String supportedVcenterVersionsDisplayStr = "";

    /**
     * Start of the current logging window for okToLogInvalidFileBacking. Zero makes the first call
     * open a window.
     */
    private long lastInvalidFileBackingTime = 0;

    /**
     * Changed only in handleVersioning, and only for API versions starting with "4.", "5." or
     * "6.". Any other supported version leaves the previous value, UNSUPPORTED at first.
     */
    private VSphereVersion vSphereVersion = VSphereVersion.UNSUPPORTED;
    /**
     * handleVersioning returns early while the API version equals this value, so the version
     * message is logged once per change rather than once per refresh.
     */
    private String previousApiVersion = "";

    /**
     * Upper bound of the unit numbers tried by getNextDiskUnitNumber, and the per-controller
     * capacity used by totalFreeSlots and getNextDiskControllerKey.
     */
    private static final int MAX_MUNIT_VALUE = 15;

    /**
     * getNextDiskUnitNumber never hands out this unit number, even when it is free.
     */
    private static final int RESERVED_UNIT_NUMBER = 7;

    public void setBackpointer(VirtualMachineManager m) {
        vmManager = m;
    }

    /**
     * Exposed to package code so that it can hold the same lock that guards the node cache, the
     * customization specs and the ready flag.
     */
    Object getCacheSyncLock() {
        return cacheSyncLock;
    }

    /**
     * Returns null for an unknown MOR value; hostedByAppliance treats that null as "not on the
     * appliance".
     */
    DatastoreCacheObj getDatastoreToCacheObjMapValue(String key) {
        DatastoreCacheObj obj;
        synchronized (cachedDatastoreLock) {
            obj = morToDatastoreCacheObjMap.get(key);
        }
        return obj;
    }

    int getMorToDatastoreCacheObjMapSize() {
        int size;
        synchronized (cachedDatastoreLock) {
            size = morToDatastoreCacheObjMap.size();
        }
        return size;
    }

    // A VM together with its vCenter managed entity.
    public static class CachedVirtualMachineInfo
    {
        VirtualMachine vm;
        ManagedEntity vmManagedEntity;
    }

    /**
     * A cached uuid-to-MOR entry with a fixed expiry. getVm treats the entry as fresh only until
     * then, but getVmCachedObjectReference ignores the expiry, so the duplicate and partial-VM
     * checks see stale entries too.
     */
    private static class CachedManagedObjectReference
    {
        public ManagedObjectReference vmMor;
        public long expirationTime;

        public CachedManagedObjectReference(ManagedObjectReference mor) {
            vmMor = mor;
            // For example, a configured timeout of 60000 ms makes an entry created at time t fresh
            // until t + 60000; insertIntoMorCache restarts the clock by making a new entry.
            expirationTime = System.currentTimeMillis() + Constants.getVcenterCacheTimeoutInMs();
        }
    }

    // Simple class to track the activity of a vCenter connection.
    protected class VcConnection
    {
        private ServiceInstance conn;
        /**
         * Set on the previous head each time storeConnectionForReuse stores a newer connection; it
         * is never cleared.
         */
        AtomicBoolean retire;
        /**
         * Incremented by useConnection and decremented by closeConnection. Every useConnection
         * must be paired with closeConnection in a finally block, or a retired connection is never
         * logged out.
         */
        AtomicInteger useCount;
        /**
         * Used only in log output: the ServiceInstance hash code, or System.nanoTime when no
         * instance was given.
         */
        long id;
        /**
         * Maps vCenter instance UUID to MOR. Callers lock the map object itself around every read
         * and write, including getVmCachedObjectReference, which takes no lock of its own.
         */
        public final Map<String, CachedManagedObjectReference> morMap;

        public VcConnection(ServiceInstance s) {
            conn = s;
            retire = new AtomicBoolean(false);
            useCount = new AtomicInteger(0);
            morMap = new HashMap<String, CachedManagedObjectReference>();
            if (conn != null) {
                id = conn.hashCode();
            } else {
                id = System.nanoTime();
            }
        }

        /**
         * Looks up a VM by vCenter instance UUID: a fresh cache entry is turned back into a
         * managed object on this connection, otherwise the search index is queried and the result
         * cached. A null uuid returns null without a query.
         */
        public com.vmware.vim25.mo.VirtualMachine getVm(String uuid) throws RuntimeFault, RemoteException {
            tLogger.trace("searching vm with uuid:[" + uuid + "]");
            if (uuid == null) {
                tLogger.trace("uuid is null, return null");
                return null;
            }

            CachedManagedObjectReference c;

            // Only the map access is locked. The search below runs unlocked, so two threads may
            // both search for the same uuid and the later put wins.
            synchronized(morMap) {
                c = morMap.get(uuid);
            }

            if (c != null) {
                if (c.expirationTime > System.currentTimeMillis()) {
                    tLogger.trace("searchVM found fresh vm in cache, returning '" + c.vmMor.getVal() + "'");
                    return (com.vmware.vim25.mo.VirtualMachine) MorUtil.createExactManagedObject(conn.getServerConnection(), c.vmMor);
                }
                // A stale entry stays in the map until a successful search replaces it; when the
                // search finds nothing, the stale entry is left as it is.
                tLogger.debug("searchVM found stale vm in cache, refetching from vc");
            }

            // The null datacenter searches the whole inventory, the third argument limits the
            // search to VMs, and Boolean.TRUE makes the uuid an instance UUID rather than a BIOS
            // UUID.
            SearchIndex index = conn.getSearchIndex();
            com.vmware.vim25.mo.VirtualMachine vm =
                    (com.vmware.vim25.mo.VirtualMachine) index.findByUuid(null, uuid, true, Boolean.TRUE);
            if (vm != null) {
                synchronized(morMap) {
                    morMap.put(
                            uuid, new CachedManagedObjectReference(vm.getMOR()));
                }
                return vm;
            } else {
                tLogger.debug("searchVM cannot find vm, returning nothing");
                return null;
            }
        }

        /**
         * findByDatastorePath needs a datacenter, so the method first walks up from
         * referenceEntity until it reaches one. It returns null when referenceEntity is null, when
         * no Datacenter ancestor exists, or when no VM is registered at dpath, for example "[ds1]
         * vm1/vm1.vmx".
         */
        public com.vmware.vim25.mo.VirtualMachine getVmByDatastorePath(ManagedEntity referenceEntity, String dpath)
                throws RuntimeFault, RemoteException {
            tLogger.debug("search by dpath: "+ dpath);

            if (referenceEntity == null) {
                tLogger.debug("referenceEntity is null.");
                return null;
            }

            // Starts from the parent, so a Datacenter passed as referenceEntity is not used
            // itself; the walk continues to its own ancestors.
            ManagedEntity parentEntity = referenceEntity.getParent();
            while (parentEntity != null && !(parentEntity instanceof Datacenter))
                parentEntity = parentEntity.getParent();

            if (!(parentEntity instanceof Datacenter)) {
                tLogger.debug("failed to find datacenter for " + parentEntity);
                return null;
            }

            Datacenter dc = (Datacenter) parentEntity;

            SearchIndex index = conn.getSearchIndex();
            com.vmware.vim25.mo.VirtualMachine vm =
                    index.findByDatastorePath(dc, dpath);
            if (vm != null) {
                synchronized(morMap){
                    // The cache key is the uuid from the VM's config. A VM whose config cannot be
                    // read is still returned, just not cached.
                    if(vm.getConfig() != null) {
                        morMap.put(vm.getConfig().getUuid(), new CachedManagedObjectReference(vm.getMOR()));
                    } else {
                        tLogger.debug("vm.getConfig() is null for " + vm.getMOR());
                    }
                }
                return vm;
            } else {
                tLogger.debug("searchVM cannot find vm, returning nothing");
                return null;
            }
        }

        /**
         * No lock and no expiry check here. Callers must already hold morMap's lock, as queryOneVm
         * and isPartiallyConfiguredVm do.
         */
        private ManagedObjectReference getVmCachedObjectReference(String uuid) {
            CachedManagedObjectReference cachedMor = morMap.get(uuid);
            return cachedMor == null ? null : cachedMor.vmMor;
        }

        // Puts a fresh uuid->mor entry into the cache.
        public void insertIntoMorCache(String uuid, ManagedObjectReference mor) {
            synchronized(morMap) {
                morMap.put(uuid, new CachedManagedObjectReference(mor));
            }
        }

        // This removes a uuid from mor map to force a recreate on next use.
        public void removeFromMorCache(String uuid) {
            // Forces the next getVm for this uuid to search vCenter again.
            synchronized(morMap) {
                morMap.remove(uuid);
            }
        }

        public ServiceInstance getServiceInstance() {
            return conn;
        }

        /**
         * useConnection also checks the VIM service before it accepts a connection; this method
         * checks only the instance, its server connection and that connection's service instance.
         */
        public boolean isValid() {
            return conn != null && conn.getServerConnection() != null
                    && conn.getServerConnection().getServiceInstance() != null;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("VcConnection: ");
            buf.append("id=");
            buf.append(id);
            buf.append(", retire=");
            buf.append(retire);
            buf.append(", useCount=");
            buf.append(useCount);
            buf.append(", conn=");
            if (conn != null) {
                buf.append(conn.getServerConnection() != null ?
                        conn.toString() + ", hashCode: " + conn.hashCode() :
                        "serverConnection: null");
                if (conn.getPropertyCollector() != null) {
                    buf.append(", collector=");
                    buf.append(conn.getPropertyCollector().hashCode());
                } else {
                    buf.append(", collector=n/a");
                }
            } else {
                buf.append("conn: null");
            }

            return buf.toString();
        }
    }

    /**
     * The node cache starts empty and ready stays false until the first build. The credentials
     * provider is dereferenced here, so it cannot be null.
     */
    public VCenterCacheInstance(VCenterCredentialsProvider vCenterCredentialsProvider,
                                DatastoreIpAddressProvider ipAddressProvider) {
        this.vCenterCredentialsProvider = vCenterCredentialsProvider;
        this.ipAddressProvider = ipAddressProvider;
        this.vCenterPerformance = new VCenterPerformanceInstance(this);
        this.nodeCacheManager = new VmwareNodeCacheManager();
        this.dupUuidDetector = new DuplicateUuidDetector(vCenterCredentialsProvider.getVCenterHostname());

        // The throttler is created here and not in a field initializer; initMultiVmLogThrottler
        // can be called again later to reset it.
        initMultiVmLogThrottler();
    }

    public void initMultiVmLogThrottler() {
        vmLogThrottler = new MultiValueLogThrottler();
        // 365*24*60*60 is 31,536,000 and fits an int; multiplying by 1000L turns the product into
        // a long of 31,536,000,000 ms before it could overflow.
        vmLogThrottler.addThrottlerPeriodInMS(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, /*1 year window*/365*24*60*60*1000L);
    }

    public VCenterCredentialsProvider getCredentialsProvider() {
        return vCenterCredentialsProvider;
    }

    /**
     * Neither the duplicate-UUID detector nor the stored connections change; the new provider is
     * used from the next login on.
     */
    public void setCredentialsProvider(VCenterCredentialsProvider vCenterCredentialsProvider) {
        this.vCenterCredentialsProvider = vCenterCredentialsProvider;
    }

    // First call login to get a connection AND THEN call buildVcenterObjects
    public ServiceInstance login(boolean storeConnectionForResuse) throws VirtualMachineManager.RefreshError
    {
        String vCenterHostname = vCenterCredentialsProvider.getVCenterHostname();
        String vCenterUrl = "https://" + vCenterHostname + "/sdk";
        String username = vCenterCredentialsProvider.getVCenterUsername();
        String password = vCenterCredentialsProvider.getVCenterPassword();
        if (StringUtils.isBlank(vCenterHostname)) {
            throw new VirtualMachineManager.InvalidCredentials("Unspecified vCenter hostname.");
        }
        if (StringUtils.isBlank(username)) {
            throw new VirtualMachineManager.InvalidCredentials("Unspecified username for vCenter '" + vCenterHostname + "'.");
        }
        if (StringUtils.isBlank(password)) {
            throw new VirtualMachineManager.InvalidCredentials("Unspecified password for vCenter '" + vCenterHostname + "'.");
        }

        int connectTimeout = Constants.getAsInt("vc.timeout.connect");
        int readTimeout = Constants.getAsInt("vc.timeout.read");
        String namespace = " xmlns=\"urn:vim25\">";

        try {
            // Connect and read timeouts come from the configuration. A ServiceInstance whose
            // server connection is null counts as a failed login.
            ServiceInstance si = new ServiceInstance(new URL(vCenterUrl), username, password, true, namespace,
                    connectTimeout, readTimeout);
            if (si.getServerConnection() == null) {
                VirtualMachineManager.ConnectionError ce =
                        new VirtualMachineManager.ConnectionError("Error connecting to '" + vCenterHostname + "'. Reason: Bad or invalid connection");
                ce.setPassword(password);
                // This ConnectionError is caught by the ConnectionError clause below, which logs a
                // backtrace and rethrows it unchanged; the password is attached to the error
                // object.
                throw ce;
            }
            tLogger.info("Logged into vCenter '" + vCenterHostname + "' API version: " + si.getAboutInfo().getApiVersion());

            // Storing the connection makes it the new head of the pool and retires the previous
            // head.
            if(storeConnectionForResuse) {
                storeConnectionForReuse(si);
            }

            return si;
        } catch(InvalidLogin e) {
            // InvalidLogin is caught before the broader RemoteException, so rejected credentials
            // are reported as InvalidCredentials and not as a connection problem.
            throw new VirtualMachineManager.InvalidCredentials("Username and password rejected by '" +
                    vCenterHostname + "' (" + e.getMessage() + ")");
        } catch(MalformedURLException e) {
            throw new VirtualMachineManager.InvalidCredentials("VCenter URL was not be created correctly: " + vCenterUrl);
        } catch (RemoteException e) {
            VirtualMachineManager.ConnectionError ce =
                    new VirtualMachineManager.ConnectionError("Error connecting to '" + vCenterHostname + "'", e);
            ce.setPassword(password);
            throw ce;
        } catch (VirtualMachineManager.ConnectionError e) {
            // Caught on its own so that it is not wrapped by the generic Exception clause into a
            // RefreshError.
            tLogger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            tLogger.debug(Log.backtrace(e));
            throw new VirtualMachineManager.RefreshError(
                    "Unexpected error connecting to '" + vCenterHostname + "': " + e.toString());
        }
    }

    // This saves the connection after testing vcenter credentials.
    public void buildNewVmList(Map<String, VirtualMachine> vms) throws VirtualMachineManager.RefreshError {
        // Merges the built VMs into the caller's map, overwriting entries with the same key; login
        // comes first so the build runs on the fresh connection.
        PhaseTimer timer = new PhaseTimer(tLogger, "buildNewVmList " + getVCenterHostname());
        timer.nextPhase("login");

        login(true);

        vms.putAll(buildVcenterObjects(true));
        timer.done();
    }

    /**
     * Builds every cache from one connection in a fixed order. Nothing but the datastore cache
     * becomes visible until the final synchronized swap. If any step throws, the previous node
     * cache, specs and ready flag stay, but the datastore map may already be the new one.
     * queryVms=false skips both the VM query and the VM cache build, and then returns an empty
     * map.
     */
    public Map<String, VirtualMachine> buildVcenterObjects(boolean queryVms)  throws VirtualMachineManager.RefreshError {
        PhaseTimer timer = new PhaseTimer(tLogger, "buildVcenterObjects " + getVCenterHostname());

        VcConnection connection = useConnection();
        try {
            Folder rootFolder = connection.getServiceInstance().getRootFolder();

            // Runs on every build but only logs when the API version differs from the last one
            // seen.
            handleVersioning(connection.getServiceInstance());

            VmwareNodeCacheManager newNodeCacheManager = new VmwareNodeCacheManager();

            //  compute hardware resources - datastore, host servers, and resource pools.
            List<ManagedObjectReference> residentVms = null;

            // Query datastores regardless of queryVms.
            timer.nextPhase("query datastores");
            // Runs even when queryVms is false. It refreshes the datastore map that
            // hostedByAppliance reads while VMs are built, and returns the MORs of VMs on
            // appliance datastores.
            residentVms = queryDatastores(rootFolder);

            NavigatorResult newCachedVms = null;
            if (queryVms) {
                timer.nextPhase("query vms");
                // false selects the per-VM query path rather than the bulk query.
                newCachedVms = queryVms(rootFolder, residentVms, false);
            }

            timer.nextPhase("query hosts");
            NavigatorResult newCachedHosts = queryHosts(rootFolder); // new cachedHosts object.
            timer.nextPhase("query compute resources");
            NavigatorResult newCachedComputeResources = queryComputeResource(rootFolder);

            timer.nextPhase("query customizations");
            List<String> newCustomizedSpec = queryCustomizationSpecs(connection.getServiceInstance());

            timer.nextPhase("build host cache");
            // Host nodes come first: they carry the on-appliance flag, and buildResourceCache
            // copies that flag from a host node onto its standalone ComputeResource node.
            buildHostNodeCache(newCachedHosts, newNodeCacheManager, connection);
            // Refresh the resource cache after the host cache
            timer.nextPhase("build resource cache");
            buildResourceCache(newCachedComputeResources, newNodeCacheManager, connection);

            Map<String, VirtualMachine> vms = Maps.newHashMap();
            if (queryVms) {
                timer.nextPhase("build vm cache");
                // Runs after the host cache because getVirtualMachineCacheObj looks up each VM's
                // host name in newNodeCacheManager.
                buildCachedVirtualMachines(connection, newCachedVms, vms, newNodeCacheManager);
                timer.nextPhase("check support mode");
                checkSupportMode(vms.values());
            }

            // The whole new state is published at once under the lock, so readers of getNodes or
            // getNodeById never see a half-built tree.
            synchronized (cacheSyncLock) {
                // Performance collection starts only on the first transition to ready, not on
                // every refresh.
                if (!isReady()) {
                    vCenterPerformance.startCollection();
                }
                customizedSpecs = newCustomizedSpec;
                nodeCacheManager = newNodeCacheManager;
                ready = true;
            }

            return vms;
        } finally {
            // This connection's use count is released before garbage collection, so if it was
            // retired meanwhile it can be logged out in the same pass.
            closeConnection(connection);
            timer.nextPhase("garbage collection");
            garbageCollectConnections();
            timer.done();
        }
    }

    // cleanup the connection cache
    public void cleanupConnectionCache(String instanceUuid) {

        // A failure to get a connection is only logged. A blank uuid removes nothing, but the
        // connection is still released.
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            tLogger.error("Failed to cleanup the vm instanceUuid " + instanceUuid + " from the connection cache. Reason: " + error.getLocalizedMessage());
        }

        if (conn != null) {
            try {
                if (StringUtils.isNotBlank(instanceUuid)) {
                    tLogger.debug("Removing the deleted VM entry for " + instanceUuid + " from the VcConnection map (connection id = " + conn.id + ")");
                    conn.removeFromMorCache(instanceUuid);
                }
            } finally {
                closeConnection(conn);
            }
        }
    }

    /**
     * Same as the full overload with no MOR and no prior VM, so the VM is looked up by instance
     * UUID.
     */
    public VirtualMachine queryOneVm(final String uuid) {
        return queryOneVm(uuid, null, null);
    }

    /**
     * @param uuid The uuid of the VM to query.
     * @param mor The MOR of the VM; if null, the VM is looked up by uuid.
     * @param existingVm The information the VMManager has about the VM before it calls queryOneVm().
     * @return The information retrieved about the VM by querying VMware.
     */
    public VirtualMachine queryOneVm(String uuid, ManagedObjectReference mor, VirtualMachine existingVm)
    {
        // Refreshes one VM and returns it, or null on any failure: cache not ready, no connection,
        // MOR not found, a duplicate instance UUID, or a vCenter error. A non-null mor is used
        // directly and skips the uuid search.
        VcConnection conn;
        synchronized(cacheSyncLock) {
            if (!this.ready) {
                return null;
            }
            conn = null;
        }

        try {
            conn = useConnection();
        }
        catch(VirtualMachineManager.RefreshError error) {
            tLogger.info("Error refreshing VM '" + uuid + "': " + error.getLocalizedMessage());
            return null;
        }

        try {
            com.vmware.vim25.mo.VirtualMachine vmManagedObject;
            // The MOR supplied by the caller is wrapped without asking vCenter whether it still
            // exists; a stale MOR surfaces as an error in queryVms.
            if (mor != null) {
                vmManagedObject = new  com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
            } else {
                vmManagedObject = conn.getVm(uuid);
            }

            if (vmManagedObject == null) {
                tLogger.debugByMDC("Query requested for uuid: " + uuid + ", could not find MOR.");
                return null;
            }

            tLogger.debugByMDC("Query requested for uuid: " + uuid + ", MOR: " + vmManagedObject.getMOR().getVal() + " running PropertyCollector.");
            List<ManagedObjectReference> vmList = Collections.singletonList(vmManagedObject.getMOR());
            Folder rootFolder = conn.getServiceInstance().getRootFolder();

            // A single-MOR, non-bulk query; its result is read back through
            // getPropertyValueAsString with the same MOR.
            NavigatorResult newCachedVms = queryVms(rootFolder, vmList, false);

            Map<String, VirtualMachine> vmsOut = new HashMap<>();

            boolean partialVmCase = false;
            // Property paths read from the result are among those requested in the VM filter spec.
            String instanceUuid = newCachedVms.getPropertyValueAsString(vmManagedObject.getMOR(), "config.instanceUuid");
            tLogger.debugByMDC("queryOneVm: uuid = " + uuid + "  newInstanceUuid = " + instanceUuid + "  MOR = " + vmManagedObject.getMOR().getVal() + " ExistingVM = " + existingVm);
            if (StringUtils.isNotBlank(instanceUuid)) {
                // Two cases are handled. The caller's VM has this instance UUID but a different
                // MOR, or some other MOR is already cached under this instance UUID on the
                // connection. The second case means two live VMs share the UUID, so it is reported
                // and null is returned.
                if (existingVm != null && existingVm.uuid().equals(instanceUuid)) {
                    if (!existingVm.getMor().equals(vmManagedObject.getMOR().getVal())) {
                        // The VM is already known, but with a different MOR. Keep the
                        // existing entry in the output so that both the old and the new
                        // VM are handled.
                        tLogger.debugByMDC("A VM exists in the cache with the same instanceUuid ( " + instanceUuid + " ), but a different MOR ( " + existingVm.getMor() + ", check for partial VM case");
                        vmsOut.put(instanceUuid, existingVm);
                        partialVmCase = true;
                    }
                } else {
                    // Check the connection's MOR cache for another VM with the same instanceUuid.
                    synchronized(conn.morMap) {
                        if (conn.morMap.containsKey(instanceUuid)) {
                            ManagedObjectReference existingVmMor = conn.getVmCachedObjectReference(instanceUuid);
                            // If the MOR is different, we definitely have duplicate VMs.
                            if (existingVmMor != null && !existingVmMor.equals(vmManagedObject.getMOR())) {
                                tLogger.error("Cannot add VM with MOR = " + vmManagedObject.getMOR().getVal() + " since there is already a VM with instanceUuid = "+ instanceUuid + " and MOR = " + existingVmMor.getVal() + " in the cache");
                                // Report the duplicate uuid.
                                DuplicateUuidDetector.DuplicateUuidSearchResult result = new DuplicateUuidDetector.DuplicateUuidSearchResult(
                                        DuplicateUuidDetector.DuplicateUuidSearchResultType.DUP_UUID_UNKNOWN_VC,
                                        instanceUuid, vmManagedObject.getMOR().getVal(), null, existingVmMor.getVal(), null);
                                dupUuidDetector.logDuplicateUuidMessage(result, null);
                                return null;
                            }
                        }
                    }
                }
            }

            tLogger.debug4("vmsOut = " + vmsOut.size());

            synchronized(cacheSyncLock) {
                // Manually remove the cached node, we don't want the node cache manager
                // to recognize an existing VM if it's the same MOR, we want to build the
                // VM as new in this case.
                this.nodeCacheManager.remove(vmManagedObject.getMOR().getVal());
                // buildCachedVirtualMachines edits the shared nodeCacheManager, so it runs under
                // the same lock as the full rebuild.
                buildCachedVirtualMachines(conn, newCachedVms, vmsOut, this.nodeCacheManager);
            }

            // In the partial-VM case the existing VM was only seeded to make the duplicate
            // tracking see it. If the entry under instanceUuid is still that same object, the new
            // MOR did not replace it and the entry is dropped, so the old VM is not returned as
            // the refresh result.
            if (partialVmCase && vmsOut.containsKey(instanceUuid) && vmsOut.get(instanceUuid).equals(existingVm)) {
                vmsOut.remove(instanceUuid);
            }

            // Get the VM by UUID.
            if (uuid == null && vmsOut.size() == 1) {
                // A caller that passed only a MOR has no uuid, so the single built VM supplies it.
                VirtualMachine vm = (VirtualMachine)vmsOut.values().toArray()[0];
                uuid = vm.uuid();
            }
            // When the requested uuid is absent but exactly one VM was built, that VM is returned
            // anyway. For example, a request for "A" whose MOR now reports instance UUID "B"
            // returns B's VM, logs a wrong-uuid message and drops A's MOR cache entry.
            VirtualMachine m = vmsOut.get(uuid);
            if (m == null) {
                // Zero or several results with none under the requested uuid cannot be matched to
                // the request, so null is returned.
                if (vmsOut.size() != 1) {
                    tLogger.debugByMDC("buildCacheVirtualMachines returned map of size: " + vmsOut.size());
                    return null;
                }

                VirtualMachine vm = (VirtualMachine)vmsOut.values().toArray()[0];
                Log.log(Log.Message.VCACHE_REFRESH_WRONG_UUID,
                        new Object[]{getVCenterHostname(), uuid, vmManagedObject.getMOR().getVal(), vm.uuid(), vm.name()});
                m = vm;

                // Remove the entry keyed by the uuid passed into this method from the VcConnection.
                // It is re-populated below.
                if (StringUtils.isNotBlank(uuid)) {
                    tLogger.debugByMDC("Removing the old VM entry for " + instanceUuid + " from the VcConnection map (connection id = " + conn.id + ")");
                    conn.removeFromMorCache(uuid);
                }
            }

            // put the vm instance uuid in connection morMap object.
            ManagedObjectReference newMor = new ManagedObjectReference();
            // Re-caches the returned VM under its own uuid with a new expiry, so the next getVm
            // finds it without a search.
            newMor.setVal(m.getMor());
            newMor.setType(TYPE_VM);
            conn.insertIntoMorCache(m.uuid(), newMor);
            return m;
        }
        catch(RuntimeFault e) {
            // Each vCenter error is logged at info level and turned into null, so callers cannot
            // tell a failure from a missing VM.
            tLogger.info("Error searching for UUID: " + e.toString());
            return null;
        }
        catch(RemoteException e) {
            tLogger.info("Error searching for UUID: " + e.toString());
            return null;
        }
        catch(VirtualMachineManager.RefreshError e) {
            tLogger.info("Error refreshing VM '" + uuid + "': " + e.toString());
            return null;
        }
        finally {
            closeConnection(conn);
        }
    }

    /**
     * queryDatastores queries the VCenter for datastores and updates the datastore cache.
     *
     * @param rootFolder
     * @return A list of the mors (ManagedObjectReferences) of the VMs resident on the datastores.
     * @throws VirtualMachineManager.RefreshError
     */
    public List<ManagedObjectReference> queryDatastores(Folder rootFolder)  throws VirtualMachineManager.RefreshError {
        // Clearing the cached default datastore name makes getLocalDefaultDatastoreName recompute
        // it from the new datastore list.
        try {
            datastoreName_ = null;
            AdvancedInventoryNavigator datastoreNavi = new AdvancedInventoryNavigator(rootFolder);
            // The first entry is the managed object type and the rest are property paths;
            // createDatastoreCacheObj and buildDatastoreCache read back name, url, accessible,
            // info, vm and host.
            String[][] datastoreFilters = new String[][] {
                    new String[] {
                            TYPE_DATASTORE,
                            ATTR_NAME,
                            ATTR_SUMMARY_URL,
                            ATTR_SUMMARY_TYPE,
                            ATTR_SUMMARY_ACCESSIBLE,
                            ATTR_INFO,
                            ATTR_VM,
                            ATTR_HOST
                    } };
            Date timingStart = new Date();
            NavigatorResult allDatastores = datastoreNavi.searchManagedEntities(datastoreFilters, true);
            Date timingEnd = new Date();
            tLogger.debug("Datastore query took " + (timingEnd.getTime() - timingStart.getTime()) + " ms.");

            List<ManagedObjectReference> residentVms = new ArrayList<>();
            // Fills residentVms with the MORs of VMs on appliance datastores, each listed once,
            // for the VM query that follows.
            Map<String, DatastoreCacheObj> newCachedDatastores = buildDatastoreCache(allDatastores, residentVms);
            Log.log(Log.Message.VCENTER_SHOW_SIZE, new Object[]{newCachedDatastores.size(), residentVms.size()});

            // Map and list are swapped together. The datacenter lookups below are remote calls
            // made while cachedDatastoreLock is held, so readers of the datastore cache wait for
            // them.
            synchronized (cachedDatastoreLock) {
                morToDatastoreCacheObjMap = newCachedDatastores;
                cachedDatastoreList = morToDatastoreCacheObjMap.values();

                // Only Datacenter entities directly under the root folder are visited; datastores
                // of datacenters nested in folders get no datacenter MOR here.
                ManagedEntity[] childOfRoot = rootFolder.getChildEntity();
                // Map root datacenter to datastores located in that datacenter
                for (ManagedEntity me : childOfRoot) {
                    ManagedObjectReference datacenterMOR = me.getMOR();
                    if ("Datacenter".equals(datacenterMOR.getType())) {
                        Datacenter dc = new Datacenter(rootFolder.getServerConnection(), datacenterMOR);
                        Datastore[] datastores = dc.getDatastores();
                        if (ArrayUtils.isEmpty(datastores)) {
                            continue;
                        }
                        for (Datastore ds : datastores) {
                            // Datastores a datacenter reports but the query did not return are
                            // skipped rather than added.
                            if (morToDatastoreCacheObjMap.get(ds.getMOR().get_value()) != null) {
                                morToDatastoreCacheObjMap.get(ds.getMOR().get_value()).setDatacenterMor(dc.getMOR().getVal());
                            }
                        }
                    }
                }
            }

            return residentVms;
        }
        catch(InvalidProperty e) {
            // Each failure becomes a RefreshError subtype: bad property paths and other errors
            // become ProcessingError, remote failures ConnectionError, and NotReadyException a
            // plain RefreshError. Throwable is caught last.
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for data store list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving data store list", e);
        }
        catch(NotReadyException e) {
            throw new VirtualMachineManager.RefreshError("Runtime error processing data store list.", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing data store list.", e);
        }
    }

    /**
     * queryHosts queries the VCenter for hosts but does not update the caches.
     * @param rootFolder the root folder.
     * @throws VirtualMachineManager.RefreshError
     */
    public NavigatorResult queryHosts(Folder rootFolder) throws VirtualMachineManager.RefreshError
    {
        // Returns the raw result without touching any cache; buildHostNodeCache consumes it later
        // in the same build.
        try {
            AdvancedInventoryNavigator hostNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] hostFilters = new String[][] {
                    new String[] {
                            TYPE_HOST,
                            ATTR_NAME,
                            ATTR_CONFIG_MOUNTINFO,
                            // also query the parent (the cluster)
                            "parent"
                    } };
            boolean recurseInVCenter = true;
            NavigatorResult newCachedHosts = hostNavi.searchManagedEntities(hostFilters, recurseInVCenter);
            return newCachedHosts;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for host list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving host list", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing host list.", e);
        }
    }

    /**
     * Queries the VCenter for compute resources with their resource pools and hosts.
     */
    public NavigatorResult queryComputeResource(Folder rootFolder) throws VirtualMachineManager.RefreshError
    {
        // The result includes cluster entries; buildResourceCache tells them apart by the node
        // type it creates for each entry.
        try {
            AdvancedInventoryNavigator poolNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] filters = new String[][] {
                    new String[] {
                            TYPE_COMPUTE_RESOURCE,
                            ATTR_NAME,
                            ATTR_RESOURCE_POOL,
                            ATTR_HOST,
                            "parent"
                    } };
            boolean recurseInVCenter = true;
            NavigatorResult newCache = poolNavi.searchManagedEntities(filters, recurseInVCenter);
            return newCache;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for resource pool list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving resource pool list", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing resource pool list.", e);
        }
    }

    /**
     * query the customization specs of vcenter
     */
    public List<String> queryCustomizationSpecs(ServiceInstance newServiceInstance)
    {
        // Never throws. A null spec manager or any error logs a message at most once a day and
        // yields an empty or partial list, which the build then installs as customizedSpecs.
        List<String> specList = new ArrayList<>();
        try {
            tLogger.debug4("getting customization spec for vcenter:" + getVCenterHostname());
            CustomizationSpecManager cm = newServiceInstance.getCustomizationSpecManager();
            if (cm == null) {
                LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ESX_ERROR, getVCenterHostname());
                return specList;
            }

            // A vCenter without specs returns null or an empty array; both leave the list empty.
            CustomizationSpecInfo[] infos = cm.getInfo();
            if (infos != null && infos.length > 0) {
                for (CustomizationSpecInfo info : infos) {
                    specList.add(info.getName());
                }
            } else {
                tLogger.info("no customization spec available for vcenter:" + getVCenterHostname());
            }
            tLogger.debug("customization specs:" + specList);
        } catch (Throwable e) {
            // throttle log 1 per day
            LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ERROR_USER, getVCenterHostname());
            LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ERROR_SUPPORT, getVCenterHostname(),
                    Log.backtrace(e));
        }
        return specList;
    }

    /**
     *
     * @param residentVmsMors list of VM MORs to be refreshed
     * @param batchSize  number of VM in a batch
     * @param timer phase timer
     * @return map of vm uuid to VM
     * @see #queryVms(Folder, List, boolean)
     */
    public Map<String, VirtualMachine> queryVmsInBatches(List<ManagedObjectReference> residentVmsMors, int batchSize, PhaseTimer timer) throws VirtualMachineManager.RefreshError {
        // Refreshes the given VMs into the live node cache in batches, then caches each built VM's
        // MOR on the connection. The batch counter starts at 1, so phase labels read "batch 1",
        // "batch 2" and so on.
        VcConnection conn = useConnection();
        try {
            Folder rootFolder = conn.getServiceInstance().getRootFolder();
            BatchedCollection<ManagedObjectReference> batchedVmMors = new BatchedCollection<>(residentVmsMors, batchSize);
            Map<String, VirtualMachine> vmsOut = new HashMap<>();
            List<ManagedObjectReference> batch;
            int count = 1;
            List<NavigatorResult> queryResults = Lists.newArrayList();
            // nextBatch returns null once every MOR has been handed out; each batch uses the bulk
            // query path.
            while ((batch = batchedVmMors.nextBatch()) != null) {
                timer.nextPhase("refresh VMs in batch " + count + ". VMs in batch: " + batch.size());
                NavigatorResult cachedVms = queryVms(rootFolder, batch, true);
                // A batch with no result is skipped, and the VMs in it are simply absent from the
                // returned map.
                if (cachedVms != null) {
                    queryResults.add(cachedVms);
                    tLogger.debug("VMs in Query Batch : " + batch.size() + " total VMs in result: " + cachedVms.size());
                }
                count++;
            }

            timer.nextPhase("buildCachedVirtualMachines");
            // All batch results are merged and built in one pass under cacheSyncLock, because the
            // live nodeCacheManager is edited.
            synchronized(cacheSyncLock) {
                NavigatorResult cachedVmsList = NavigatorResult.consolidateResults(queryResults);
                buildCachedVirtualMachines(conn, cachedVmsList, vmsOut, this.nodeCacheManager);
            }
            tLogger.debug("Total resident VMs to refresh: " + residentVmsMors.size() + "  and total VMs refreshed: " + vmsOut.size());

            // Put all VM MORs in the connection
            for (VirtualMachine m : vmsOut.values()) {
                // Each built VM gets a new MOR cache entry with a fresh expiry, so later getVm
                // calls skip the search index.
                ManagedObjectReference newMor = new ManagedObjectReference();
                newMor.setVal(m.getMor());
                newMor.setType(TYPE_VM);
                conn.insertIntoMorCache(m.uuid(), newMor);
            }
            return vmsOut;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Every property later read back by getVirtualMachineCacheObj, addDisks, addAllFilesToVm, the
     * tag builders and getVmGuestInfo must be listed here.
     */
    private String[][] getQueryVmsFilterSpec() {
        return new String[][] {
                {
                        TYPE_VM,
                        ATTR_NAME,
                        "datastore",
                        "config.template",
                        "config.uuid",
                        "config.instanceUuid",
                        "config.files.vmPathName",
                        "config.files.logDirectory",
                        "config.files.snapshotDirectory",
                        "config.hardware.device",
                        "config.hardware.numCPU",
                        "config.hardware.memoryMB",
                        "guest.guestId",
                        "guest.guestFamily",
                        "guest.guestFullName",
                        "guest.ipAddress",
                        "guest.screen.width",
                        "guest.screen.height",
                        "config.guestId",
                        "config.guestFullName",
                        "availableField",
                        "customValue",
                        "layoutEx",
                        "runtime.powerState",
                        "runtime.host",
                        "parent"
                } };
    }

    // See getQueryVmsFilterSpec for the default VMs query.
    private String[][] getQueryVmsFilterSpecWithoutTagCollection() {
        // Leaves out availableField, customValue and the guest screen size, which only the tag
        // builders read. getVirtualMachineCacheObj skips building tags when tag collection is
        // disabled.
        return new String[][] {
                {
                        TYPE_VM,
                        ATTR_NAME,
                        "datastore",
                        "config.template",
                        "config.uuid",
                        "config.instanceUuid",
                        "config.files.vmPathName",
                        "config.files.logDirectory",
                        "config.files.snapshotDirectory",
                        "config.hardware.device",
                        "config.hardware.numCPU",
                        "config.hardware.memoryMB",
                        "config.guestId",
                        "config.guestFullName",
                        "layoutEx",
                        "runtime.powerState",
                        "runtime.host",
                        "parent",
                        //guest paths
                        "guest.guestId",
                        "guest.guestFamily",
                        "guest.guestFullName",
                        "guest.ipAddress"
                } };
    }

    /**
     * Queries the listed VMs with one of the two filter specs. The bulk path falls back to the
     * per-VM path when any listed VM has disappeared, which ManagedObjectNotFound reports.
     */
    public NavigatorResult queryVms(Folder rootFolder, List<ManagedObjectReference> residentVms, boolean bulkVmQuery) throws VirtualMachineManager.RefreshError
    {
        try {
            // A new navigator is made on every call; nothing from earlier queries is reused.
            AdvancedInventoryNavigator vmNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] vmFilters;
            // The tag-collection setting is read on each call, so changing it affects the next
            // query without a restart.
            if (Constants.getTagCollectionDisable()) {
                vmFilters = getQueryVmsFilterSpecWithoutTagCollection();
            } else {
                vmFilters = getQueryVmsFilterSpec();
            }
            Date timingStart = new Date();

            NavigatorResult newCachedVms = null;
            if (bulkVmQuery) {
                // Handle VM not found and retry the query separately since VM MOR may not be available.
                try {
                    newCachedVms = vmNavi.getManagedEntitiesWithBulkVmQuery(vmFilters, residentVms);
                    tLogger.debug4("Bulk Query for VMs. Number of VMs in result: " + newCachedVms.size());
                } catch (ManagedObjectNotFound ex) {
                    // The fallback repeats the whole batch with the per-VM method.
                    newCachedVms = vmNavi.getManagedEntities(vmFilters, residentVms);
                    tLogger.debug4("Some VMs not found. Retrying by refreshing single VM at a time query. Number of VMs in result: " + newCachedVms.size());
                }
            } else {
                newCachedVms = vmNavi.getManagedEntities(vmFilters, residentVms);
                tLogger.debug4("Single VM at a time Query. Number of VMs in result: " + newCachedVms.size());
            }

            Date timingEnd = new Date();
            tLogger.debug3("VM queries (" + residentVms.size() + ") took " + (timingEnd.getTime() - timingStart.getTime()) + " ms. Retruning " + newCachedVms.size() + " VMs.");

            return newCachedVms;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for VM.", e);
        }
        catch(RemoteException e) {
            // RemoteException is the base exception for all connection errors from the SDK.
            throw new VirtualMachineManager.ConnectionError("Error retrieving VM properties", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing VM properties.", e);
        }
    }

    /**
     * Create VcConnection object for newServiceInstance and store it
     * for managed use: the new connection is placed first in the list and
     * the previous head connection is marked as retired.
     */
    public VcConnection storeConnectionForReuse(ServiceInstance newServiceInstance) {
        // Only the current head is retired; older entries were retired when they were replaced. A
        // retired connection stays listed until garbageCollectConnections sees its use count at
        // zero.
        VcConnection c = new VcConnection(newServiceInstance);
        tLogger.debug("VcConnection: create and store " + c.toString());
    	synchronized (connectionListLock) {
            if (!connectionList.isEmpty()) {
                tLogger.debug("VcConnection: adding connection to managed list, current connections:" + this.connectionList.size());
                // retire the current head connection
                VcConnection head = connectionList.getFirst();
                head.retire.set(true);
                tLogger.debug4("VcConnection: retiring " + head.toString());
            } else {
                tLogger.debug("VcConnection: this is the first connection established " + c.toString());
            }
            // addFirst makes the new connection the one useConnection returns next.
            this.connectionList.addFirst(c);
        }

        return c;
    }

    /**
     * Defaults used when a backing type is not recognized; getFileBackingInfoStruct overwrites all
     * four fields for known types, and a null contentIdOrUuid read from the backing is handled by
     * handleNullDiskId.
     */
    protected class FileBackingInfoStruct {
        String contentIdOrUuid = NO_UUID;
        String supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
        String description = EMPTY_STRING;
        String diskMode = PERSISTENT_DISK_LABEL;
    }

    // Removes retired connections that are no longer in use from the list and logs them out.
    int garbageCollectConnections() {
        // Selection and removal happen under the lock; the slow logouts happen afterwards outside
        // it, so useConnection is not blocked by network calls.
        List<VcConnection> disconnectList = new ArrayList<VcConnection>();

        synchronized (connectionListLock) {
            for (VcConnection v : connectionList) {
                // A retired connection still in use is kept for a later pass.
                if (v.retire.get() && (v.useCount.get() == 0)) {
                    disconnectList.add(v);
                }
            }

            if (disconnectList.size() > 0) {
                tLogger.debug("VcConnection: disconecting " + disconnectList.size() + " vcenter conections");
                for (VcConnection v : disconnectList) {
                    connectionList.remove(v);
                }
            }

            tLogger.debug("VcConnection: current connection list size:" + connectionList.size());
        }

        if (disconnectList.size() > 0) {
            for (VcConnection v : disconnectList) {
                try {
                    tLogger.info("VcConnection: logging out: " + v.toString());
                    // Entries without a usable server connection are dropped from the list without
                    // a logout call; errors during logout are swallowed.
                    if ((v.getServiceInstance() != null) && (v.getServiceInstance().getServerConnection() != null)) {
                        v.getServiceInstance().getServerConnection().logout();
                        if(v.getServiceInstance().getServerConnection().getVimService() != null) {
                            tLogger.info("Session hash = " + v.getServiceInstance().getServerConnection().getSessionStr().hashCode());
                        }
                    }
                    else {
                        tLogger.debug("Invalid connection in the cache. So skipping the logout on the vcenter ");
                    }
                } catch (Throwable e) {
                }
            }
        }

        // The size is read after the lock is released.
        return connectionList.size();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Sets the flag without building any cache or starting performance collection.
     */
    public void setIsReady() {
        ready = true;
    }

    /**
     * ready is cleared first, under cacheSyncLock, so queryOneVm stops answering before the node
     * cache is cleared. The connections are logged out but stay in the list with their use counts
     * unchanged.
     */
    public void destroy() {
        synchronized (cacheSyncLock) {
            tLogger.debug("destroy(): Got cacheSyncLock");
            ready = false;
            nodeCacheManager.clear();
            vCenterPerformance.stopCollection();
            tLogger.debug("destroy(): stats collection stopped, releasing cacheSyncLock");
        }

        tLogger.debug("Destroying vCenter connections.");
        // A logout failure for one connection is logged and the loop continues with the rest.
        synchronized (connectionListLock) {
            for (VcConnection c : connectionList) {
                try {
                    tLogger.debug("destroy(), dispose VcConnection: " + c.toString());
                    c.getServiceInstance().getServerConnection().logout();
                } catch (Throwable t) {
                    tLogger.debug("Error logging out: " + t.toString());
                }
            }
        }
    }


    /**
     * For each compute resource, creates its node under its parent, marks each of its hosts as
     * clustered or standalone, and adds its root resource pool and that pool's direct child pools.
     * Only one level of child pools is visited.
     */
    void buildResourceCache(
            NavigatorResult newCachedComputeResources,
            VmwareNodeCacheManager newNodeCacheManager,
            VcConnection connection) throws VirtualMachineManager.ConnectionError {
        for (int i = 0; i < newCachedComputeResources.size(); i++) {
            ManagedEntity clusterEntity = MorUtil.createExactManagedEntity(
                    connection.getServiceInstance().getServerConnection(),
                    newCachedComputeResources.getMOR(i));
            
            //get the parent.
            ManagedObjectReference parentMoref = (ManagedObjectReference) newCachedComputeResources.getPropertyValue(i, "parent");
            ManagedEntity parentEntity = MorUtil.createExactManagedEntity(
                    connection.getServiceInstance().getServerConnection(),
                    parentMoref);
            // The node created here is the compute resource itself, despite the variable name; its
            // type shows whether it is a cluster.
            VirtualNode parentNode = newNodeCacheManager
                    .createNode(clusterEntity, parentEntity);
            // Used to mark every host of a cluster as not standalone and every host of a plain
            // compute resource as standalone.
            boolean isClusterNode = VirtualNode.Type.ClusterComputeResource.equals(parentNode.getType());
            
            //get the hosts
            ArrayOfManagedObjectReference hostRefs = (ArrayOfManagedObjectReference) newCachedComputeResources
                    .getPropertyValue(i, "host");
            if (hostRefs != null && hostRefs.getManagedObjectReference() != null) {
                for (ManagedObjectReference ref : hostRefs
                        .getManagedObjectReference()) {
                    ManagedEntity hostEntity = MorUtil.createExactManagedEntity(
                            connection.getServiceInstance().getServerConnection(),
                            ref);
                    // The result is cast to ComputeResourceNode, so createNode must return that
                    // type for hosts.
                    VirtualNode hostNode = newNodeCacheManager.createNode(hostEntity, null);
                    ((ComputeResourceNode)hostNode).setStandAloneHost(!isClusterNode);
                    
                    // set isonappliance
                    if(VirtualNode.Type.ComputeResource.equals(parentNode.getType())) {
                        ((ComputeResourceNode)parentNode).setIsOnAppliance(((ComputeResourceNode)hostNode).getIsOnAppliance());
                        ((ComputeResourceNode)parentNode).setStandAloneHost(((ComputeResourceNode)hostNode).getStandAloneHost());
                    }
                    
                    tLogger.debug("host resources: " + hostNode.toString());
                }
            }
            //resource pool
            Object o = newCachedComputeResources.getPropertyValue(i, "resourcePool");
            ManagedObjectReference resourcePoolMOR = (ManagedObjectReference) o;
            // A resource-pool failure is logged at debug level and skipped, so one bad pool does
            // not stop the build.
            if (resourcePoolMOR != null) {
                try {
                    ResourcePool resourcePool =
                            (ResourcePool) MorUtil.createExactManagedEntity(
                                    connection.getServiceInstance().getServerConnection(),
                                    resourcePoolMOR);
                    newNodeCacheManager.createNode(resourcePool, null);
                    if (resourcePool != null) tLogger.debug(resourcePool.getMOR().get_value());
                    ResourcePool[] pools = null;
                    // getResourcePools is a remote call and returns only the direct children of
                    // the root pool.
                    if (resourcePool != null) pools=resourcePool.getResourcePools();
                    if (pools!=null) {
                        for (ResourcePool pool : pools) {
                            VirtualNode node = newNodeCacheManager.createNode(pool, null);
                            tLogger.debug(node.toString());
                        }
                    }
                    
                } catch (Exception ex) {
                    tLogger.debug(Log.backtrace(ex));
                }
            }
        }
    }

    /**
     * Creates a node only for hosts that report at least one mount; hosts without mounts get their
     * node later from buildResourceCache. A host is on the appliance when any NAS mount's remote
     * host resolves to one of the local IPs.
     */
    void buildHostNodeCache(
            NavigatorResult cachedHosts,
            VmwareNodeCacheManager newNodeCacheManager,
            VcConnection connection) throws VirtualMachineManager.ConnectionError {

        // Read once per call and reused for every host.
        Set<String> localIps = getLocalIps();
        for (int i = 0; i < cachedHosts.size(); i++) {
            //get mountInfo array
            ArrayOfHostFileSystemMountInfo mountInfoArray =
                    (ArrayOfHostFileSystemMountInfo) cachedHosts
                            .getPropertyValue(i,
                                    "config.fileSystemVolume.mountInfo");
            if (mountInfoArray != null) {
                HostFileSystemMountInfo[] mountInfo = mountInfoArray
                        .getHostFileSystemMountInfo();
                if (mountInfo != null && mountInfo.length != 0) {
                    boolean onAppliance = false;
                    for (int j = 0; j < mountInfo.length; j++) {
                        HostFileSystemVolume fsv = mountInfo[j].getVolume();
                        if (fsv instanceof HostNasVolume) {
                            HostNasVolume v = (HostNasVolume) fsv;
                            // Only NAS volumes are checked; VMFS and other volume types never mark
                            // a host as on the appliance.
                            String ip = v.getRemoteHost();
                            //the remote host is represented in terms of IP
                            //but it could be a name so we will get only the IP here
                            try {
                                // getByName returns an IP literal unchanged. If resolution fails,
                                // the raw remoteHost string is compared, so a host name only
                                // matches when the local IP set holds that exact string.
                                InetAddress inetAddr = InetAddress.getByName(ip);
                                ip = inetAddr.getHostAddress();
                            } catch (Exception ex) {
                                LogThrottler.logDebug(tLogger, ip, "Failed to resolve remoteHost: " + ip + ", " + ex.toString());
                            }
                            // The scan stops at the first matching mount.
                            onAppliance = onAppliance || localIps.contains(ip);
                            if (onAppliance) {
                                break;
                            }
                        }
                    }
                    ManagedObjectReference parentMoref =
                            (ManagedObjectReference) cachedHosts
                                    .getPropertyValue(i, "parent");
                    ManagedEntity entity = MorUtil.createExactManagedEntity(
                            connection.getServiceInstance().getServerConnection(),
                            cachedHosts.getMOR(i));
                    ManagedEntity parentEntity = MorUtil.createExactManagedEntity(
                            connection.getServiceInstance().getServerConnection(),
                            parentMoref);
                    // A host whose parent property is missing still gets a node, with a null
                    // parent entity.
                    ComputeResourceNode node = (ComputeResourceNode) newNodeCacheManager.createNode(entity, parentEntity);
                    node.setIsOnAppliance(onAppliance);
                    node.setPerformanceInstance(vCenterPerformance);
                }
            }
        }
    }


    /**
     * Returns a copy, so callers can iterate without holding cachedDatastoreLock.
     */
    public Collection<DatastoreCacheObj> getAllDatastores() {
        synchronized (cachedDatastoreLock) {
            return new ArrayList<DatastoreCacheObj>(cachedDatastoreList);
        }
    }

    /**
     * Removing through the list's iterator also removes the mapping from
     * morToDatastoreCacheObjMap. Only the first match is removed, and the next queryDatastores
     * brings the datastore back if vCenter still reports it.
     */
    public void deleteDatastore(String dsMor) {
        synchronized (cachedDatastoreLock) {
            for (Iterator<DatastoreCacheObj> i = cachedDatastoreList.iterator(); i.hasNext(); ) {
                DatastoreCacheObj ds = i.next();
                if ((ds.getDatastoreMOR() != null) && ds.getDatastoreMOR().equals(dsMor)) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * A linear scan by id, returning the first match; blank ids return null without locking.
     */
    public DatastoreCacheObj getDatastore(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        } else if (cachedDatastoreList == null) {
            return null;
        } else {
            synchronized (cachedDatastoreLock) {
                for (DatastoreCacheObj ds : cachedDatastoreList) {
                    if ((ds.getId() != null) && ds.getId().equals(id)) {
                        return ds;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the first datastore with this exact name, whether or not it is on the appliance.
     */
    public DatastoreCacheObj getDatastoreByName(String dsName) {
        if (StringUtils.isBlank(dsName)) {
            return null;
        } else if (cachedDatastoreList == null) {
            return null;
        } else {
            synchronized (cachedDatastoreLock) {
                for (DatastoreCacheObj ds : cachedDatastoreList) {
                    if ((ds.getName() != null) && ds.getName().equals(dsName)) {
                        return ds;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Adds every non-log file from layoutEx to target. Files on appliance datastores with a
     * resolvable file id are added normally; files elsewhere, or without an id, are recorded as
     * not on a datastore. VVol extent files collected earlier by addDisksInternal are then
     * appended before the support mode is computed.
     */
    public void addAllFilesToVm(VmwareVirtualMachine target, NavigatorResult cachedVms, int vmIndex) {
        // The set of appliance datastore names is read once, under the datastore lock, for all
        // files of this VM.
        Set<String> localNames = getLocalDatastoreNames();

        VirtualMachineFileLayoutEx layout = (VirtualMachineFileLayoutEx) cachedVms.getPropertyValue(vmIndex, "layoutEx");
        if (layout == null) {
            tLogger.debug("Null layout for VM '" + target.name() + "' uuid:" + target.uuid());
            return;
        }

        // For the config file this path replaces the layoutEx name, so the file path matches the
        // VM's registered path.
        String configurationFilePath = (String) cachedVms.getPropertyValue(vmIndex, "config.files.vmPathName");

        // Add all files that have a known path on the datastore:
        VirtualMachineFileLayoutExFileInfo[] files = layout.file;
        if (files == null) {
            tLogger.debug("Null layout.files for VM '" + target.name() + "' uuid:" + target.uuid());
            return;
        }
        String tmpDatastoreName = null;
        for (int f = 0; f < files.length; f++) {
            VirtualMachineFileLayoutExFileInfo file = files[f];
            VmwareVmFileFlags flags = new VmwareVmFileFlags(file.getName(), file.getType());
            // Log files are skipped entirely, not even recorded as not on a datastore.
            if (flags.getType() == VmFileFlags.Type.log) {
                continue;
            }
            String path = file.getName();
            if (path == null) {
                tLogger.debug("Null path in VM '" + target.name() + "' uuid:" + target.uuid());
                continue;
            }
            else {
                if (flags.getType() == VmFileFlags.Type.unknown) {
                    tLogger.debug(files[f].name + " is marked as unknown.");
                    // With assertions off (no -ea) an unknown type is only logged and the file is
                    // skipped.
                    assert false : files[f].name + " is marked as unknown.";
                }
                else {
                    // Returns null for names not in "[datastore] path" form, and such files go to
                    // the not-on-datastore branch.
                    String datastoreName = extractDatastoreName(path);
                    if (datastoreName != null && localNames.contains(datastoreName)) {
                        if (tmpDatastoreName == null) {
                            tmpDatastoreName = datastoreName;
                        }
                        if (flags.getType() == VmFileFlags.Type.config) {
                            if (configurationFilePath != null) {
                                path = configurationFilePath;
                            } else {
                                Log.log(Log.Message.VCENTER_VMPATHNAME_NULL_USE_LAYOUTEX_PATH_INSTEAD, target.name(), path);
                            }
                        }
                        String relativeMountDirectory = null;
                        com.pelvemex.vm.Datastore ds = getLocalDatastore(datastoreName);
                        if (ds != null) {
                            relativeMountDirectory = ds.getRelativeMountDirectory();
                        }
                        // For example "[ds1] vm1/vm1.vmx" with relative mount "/mnt/ds1/" gives
                        // "/mnt/ds1/vm1/vm1.vmx".
                        String extractedPath = getRealFilePath(path, relativeMountDirectory);
                        long fileId = VmPelvemexUuid.getFileId(extractedPath);
                        // getFileId returns -1 when no id is found; the file is then recorded with
                        // its datastore-relative path and no mount prefix.
                        if (-1 == fileId) {
                            extractedPath = getRealFilePath(path, null);
                            target.fileNotOnDatastore(extractedPath, flags);
                            tLogger.debug("Mislocated file (invalid file ID): " + path);
                        } else {
                            target.addFile(extractedPath, flags, fileId);
                        }
                    } else {
                        String extractedPath = getRealFilePath(path, null);
                        target.fileNotOnDatastore(extractedPath, flags);
                        tLogger.debug("Mislocated file (no datastore): " + path);
                    }
                }
            }
        }

        // The VVol list was filled by addDisksInternal for this uuid; non-VVol VMs ignore it.
        if(target.getHypervisorType() == HypervisorType.VMWARE_VVOL) {
            List<VmwareVirtualMachine.File> vvolFiles = vmUuidVVolFilesMap.get(target.uuid());
            if(CollectionUtils.isNotEmpty(vvolFiles)) {
                for (VmwareVirtualMachine.File vvolFile : vvolFiles) {
                    target.addFile(vvolFile);
                }
            }
        }
        // These three run after every file has been added because they work on the complete file
        // set.
        target.computeVmOnlyFiles();
        target.computeSupportMode();
        target.includeCtkFilesIfConfigured();
    }


    /**
     * The stats getters delegate to vCenterPerformance and return whatever it has collected so
     * far.
     */
    public VirtualMachineManager.SystemStats getStatsForSystem() {
        return vCenterPerformance.getStatsForSystem();
    }

    public VirtualMachineManager.SystemStats getStatsForSystemCurrent() {
        return vCenterPerformance.getStatsForSystemCurrent();
    }

    public VirtualMachine.VmStats getStatsForVm(String uuid) {
        return vCenterPerformance.getStatsForVM(uuid);
    }

    public VirtualMachine.VmStats getStatsForVmCurrent(String uuid) {
        return vCenterPerformance.getStatsForVMCurrent(uuid);
    }

    public VirtualDisk.DiskStats getStatsForDisk(String vcenterUuid, String diskUuid) {
        return vCenterPerformance.getStatsForDisk(vcenterUuid, diskUuid);
    }

    public VirtualDisk.DiskStats getStatsForDiskCurrent(String vcenterUuid, String diskUuid) {
        return vCenterPerformance.getStatsForDiskCurrent(vcenterUuid, diskUuid);
    }

    /**
     * Splits VMs into unsupported formats and missing disks; each group is reported in one message
     * at most once every seven days.
     */
    private void checkSupportMode(Collection<VirtualMachine> vmList) {
        ArrayList<VirtualMachine> unsupportedVms = new ArrayList<>();
        ArrayList<VirtualMachine> vmsMissingDisks = new ArrayList<>();

        for (VirtualMachine vm : vmList) {
            // Unrecognized and partial disk formats count as unsupported; missing disks and
            // recovery placeholder VMs share the missing-disks report.
            if ((vm.supportMode() == SupportMode.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT) ||
                    (vm.supportMode() == SupportMode.SUPPORT_MODE_PARTIAL_DISK_FORMAT)) {
                unsupportedVms.add(vm);
            } else if ((vm.supportMode() == SupportMode.SUPPORT_MODE_MISSING_DISKS) ||
                    (vm.supportMode() == SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM)) {
                vmsMissingDisks.add(vm);
            }
        }

        // Both handlers are always called; an empty list makes a handler return false without
        // logging.
        handleUnsupportedVms(unsupportedVms);

        handleVmsMissingDisks(vmsMissingDisks);
    }

    /**
     * Example with a 5-minute low and 6-hour high bound. At start the window time is 0, so a new
     * window opens at now and true is returned. Two minutes later the first test fails, so true is
     * returned. Ten minutes later both bounds hold, so false. Six hours and one second later the
     * window resets.
     */
    protected boolean okToLogInvalidFileBacking() {
        long lowThresholdMs = 5 * 60 * 1000; // 5 minutes
        long highThresholdMs = 6 * 60 * 60 * 1000; // 6 hours
        long currentTime = System.currentTimeMillis();
        // The first test is true only between 5 minutes and 6 hours after the window start.
        if ((lastInvalidFileBackingTime <= currentTime - lowThresholdMs) &&
                (lastInvalidFileBackingTime >= currentTime - highThresholdMs)) {
            return false;
        }
        // Messages pass for 5 minutes from the start of a window, then stop until 6 hours after
        // it. Only a new window moves the time, so frequent repeats do not keep the window open.
        if (lastInvalidFileBackingTime < currentTime - highThresholdMs) {
            // Only a start older than six hours moves the window; calls inside the first five
            // minutes return true without touching it.
            lastInvalidFileBackingTime = currentTime;
        }
        return true;

    }

    /**
     * Marks the disk unrecognized on the struct; the message about it is rate-limited by
     * okToLogInvalidFileBacking.
     */
    protected void handleUnrecognizedFileBacking(VirtualDeviceFileBackingInfo fileBackingInfo,
                                                 FileBackingInfoStruct output,
                                                 VirtualMachineCacheObj vmCacheObj,
                                                 String diskLabel, String diskPath) {
        // The support mode is set even when the log is suppressed.
        output.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
        if (okToLogInvalidFileBacking()) {
            Log.log(Log.Message.VCENTER_UNRECOGNIZED_FILE_BACKING_INFO,
                    fileBackingInfo.toString(),
                    vmCacheObj.getName(), diskLabel, diskPath);
        }
    }

    /**
     * Replaces a null disk id with a name made from the VM name and disk label. A null VM name is
     * kept and appears as the text "null" in the synthesized name.
     */
    protected void handleNullDiskId(VirtualDeviceFileBackingInfo fileBackingInfo,
                                    FileBackingInfoStruct output,
                                    VirtualMachineCacheObj vmCacheObj,
                                    String diskLabel, String diskPath) {
        // Keeps the synthesized name within 64 characters. 10 covers "pelvemex-" (9) plus "-" (1).
        // Example: with diskLabel "Hard disk 1" (11 chars), maxLen is 43, so a longer VM name is
        // cut to 43 and the result is 9 + 43 + 1 + 11 = 64.
        int maxLen = 64 - diskLabel.length() - 10; // 10 = length("pelvemex-" + "-")
        String name = vmCacheObj.getName();
        if ((name != null) && (name.length() > maxLen)) {
            name = name.substring(0, maxLen);
        }
        // The synthesized name becomes the disk uuid used by addDisksInternal for the disk and its
        // descriptor file.
        String synthesizedName = "pelvemex-" + name + "-" + diskLabel;
        output.contentIdOrUuid = synthesizedName;
        if (okToLogInvalidFileBacking()) {
            Log.log(Log.Message.VCENTER_NULL_UUID_CONTINUING_ANYWAY,
                    fileBackingInfo.toString(),
                    vmCacheObj.getName(), diskLabel, diskPath, synthesizedName);
        }
    }

    @Deprecated
    protected void handleEmptyVcenterId(VirtualMachineCacheObj vmCacheObj) {
        // Sets vcenterUuid to "pelvemex-" + name + "-vm", with no length limit.
        String synthesizedName = "pelvemex-" + vmCacheObj.getName() + "-vm";
        // The VM's vcenterUuid is overwritten directly; the message shares the throttle with the
        // file-backing messages.
        vmCacheObj.vcenterUuid = synthesizedName;
        if (okToLogInvalidFileBacking()) {
            Log.log(Log.Message.VCENTER_EMPTY_UUID_CONTINUING_ANYWAY,
                    vmCacheObj.getName(), synthesizedName);
        }
    }

    /**
     * True when the last alert is at least seven days, 604,800,000 ms, old; a last alert time of 0
     * always passes.
     */
    protected boolean okToLogUnsupportedVms(long lastAlertTimeMillis) {
        long reportingPeriodMs = 7 * 24 * 60 * 60 * 1000L; // 7 days
        long currentTimeMillis = System.currentTimeMillis();
        long reportThresholdMs = currentTimeMillis - reportingPeriodMs;

        return (lastAlertTimeMillis <= reportThresholdMs);
    }

    /**
     * Null for an empty list so the handlers can return early; ["a", "b"] gives "a, b".
     */
    protected String toListOfNames(List<VirtualMachine> unsupportedVms) {
        if (unsupportedVms.size() == 0) {
            return null;
        }

        boolean first = true;
        String vmNames = "";
        for (VirtualMachine vm : unsupportedVms) {
            if (first) {
                first = false;
            } else {
                vmNames += ", ";
            }

            vmNames += vm.name();
        }

        return vmNames;
    }

    /**
     * Returns true only when a message was logged, and only then moves the seven-day clock
     * forward.
     */
    protected boolean handleVmsMissingDisks(List<VirtualMachine> vmsMissingDisks) {
        final String vmNames = toListOfNames(vmsMissingDisks);
        if (vmNames == null) {
            return false;
        }

        if (!okToLogUnsupportedVms(lastMissingDisksAlertTimeMillis)) {
            return false;
        }

        // One VM uses the singular message, two or more use the plural one.
        Log.log(vmsMissingDisks.size() == 1 ? //
                Log.Message.VM_MISSING_DISKS//
                : Log.Message.VMS_MISSING_DISKS, //
                new Object[] { vmNames });
        lastMissingDisksAlertTimeMillis = System.currentTimeMillis();

        return true;
    }

    /**
     * Same throttling as handleVmsMissingDisks but with its own timestamp, so the two reports
     * never suppress each other.
     */
    protected boolean handleUnsupportedVms(List<VirtualMachine> unsupportedVms) {
        final String vmNames = toListOfNames(unsupportedVms);
        if (vmNames == null) {
            return false;
        }

        if (!okToLogUnsupportedVms(lastUnsupportedVmAlertTimeMillis)) {
            return false;
        }

        Log.log(unsupportedVms.size() == 1 ? //
                Log.Message.VM_NOT_SUPPORTED//
                : Log.Message.VMS_NOT_SUPPORTED, //
                new Object[] { vmNames });
        lastUnsupportedVmAlertTimeMillis = System.currentTimeMillis();

        return true;
    }

    /**
     * Read from the provider on every call, so callers that need it often fetch it once and reuse
     * it.
     */
    Set<String> getLocalIps() {
        return this.ipAddressProvider.getIpAddresses();
    }

    /**
     * Adds a datastore vCenter reported elsewhere when it is not yet in the map. The entry has a
     * null accessible flag and is dropped by the next queryDatastores, which replaces the map.
     */
    public void addOffApplianceDatastoreObjIfRequired(DatastoreInfo info, String dsMor)
            throws NotReadyException {
        synchronized (this.cachedDatastoreLock) {
            // A null info or blank MOR leaves the map unchanged.
            if (!this.morToDatastoreCacheObjMap.containsKey(dsMor) && info != null
                    && StringUtils.isNotBlank(dsMor)) {
                Set<String> localIps = getLocalIps();
                DatastoreCacheObj obj = createDatastoreCacheObj(info.getName(), info.getUrl(), null,
                        info, dsMor, localIps);
                tLogger.debug("datastore " + obj.getName() + ": not on appliance, ip: " + obj.getIpAddress()
                        + ", mountDir: " + obj.getMountDirectory());
                this.morToDatastoreCacheObjMap.put(dsMor, obj);
                // Re-takes the values view so the list and map stay the same object pair.
                this.cachedDatastoreList = this.morToDatastoreCacheObjMap.values();
            }
        }
    }

    /**
     * Creates an entry for every datastore, but reads VM and host lists only for appliance
     * datastores. VM MORs go through a set, so a VM on two appliance datastores is queried once.
     * The order of residentVmsOut follows the set's iteration order.
     */
    private Map<String, DatastoreCacheObj> buildDatastoreCache(NavigatorResult queryDatastores,
            List<ManagedObjectReference> residentVmsOut) throws NotReadyException {
        Map<String, DatastoreCacheObj> newDatastores = new HashMap<>();
        Set<String> localIps = getLocalIps();
        // Deduplicates VMs that span several appliance datastores.
        Set<ManagedObjectReference> uniqueVms = new HashSet<>();

        for (int i = 0; i < queryDatastores.size(); i++) {
            DatastoreCacheObj obj = createDatastoreCacheObj(queryDatastores, i, localIps);
            newDatastores.put(queryDatastores.getMOR(i).get_value(), obj);
            if (obj.isOnAppliance()) {
                Object vms = queryDatastores.getPropertyValue(i, "vm");
                if (vms != null) {
                    ManagedObjectReference[] vmRefs = ((ArrayOfManagedObjectReference) vms)
                            .getManagedObjectReference();
                    if (vmRefs != null) {
                        tLogger.debug("datastore " + obj.getName() + ": " + vmRefs.length + " VMs");
                        List<ManagedObjectReference> vmRefsList = Arrays.asList(vmRefs);
                        // Duplicates across datastores collapse here.
                        uniqueVms.addAll(vmRefsList);

                        // Lists on a new cache object are cleared first, so only this query's MORs
                        // remain.
                        obj.getVirtualMachineMors().clear();
                        obj.getVirtualMachineMors().addAll(
                                Lists.transform(vmRefsList, new Function<ManagedObjectReference, String>() {
                                    @Override
                                    public String apply(ManagedObjectReference mor) {
                                        return mor.getVal();
                                    }
                                }));
                    } else {
                        tLogger.debug("datastore " + obj.getName() + ": null vmRefs");
                    }
                } else {
                    tLogger.debug("datastore " + obj.getName() + ": null vm property");
                }
                Object hosts = queryDatastores.getPropertyValue(i, "host");
                if (hosts != null) {
                    DatastoreHostMount[] hostRefs = ((ArrayOfDatastoreHostMount) hosts)
                            .getDatastoreHostMount();
                    if (hostRefs != null) {
                        tLogger.debug("datastore " + obj.getName() + ": " + hostRefs.length + " Host");
                        List<DatastoreHostMount> hostRefsList = Arrays.asList(hostRefs);
                        obj.getMountedHostMors().clear();
                        obj.getMountedHostMors().addAll(
                                Lists.transform(hostRefsList, new Function<DatastoreHostMount, String>() {
                                    @Override
                                    public String apply(DatastoreHostMount hostMount) {
                                        ManagedObjectReference hostKey = hostMount.getKey();
                                        // A mount with no host key contributes a null entry to the
                                        // host list.
                                        return (hostKey != null) ? hostKey.getVal() : null;
                                    }
                                }));
                    } else {
                        tLogger.debug("datastore " + obj.getName() + ": null hostRefs");
                    }
                } else {
                    tLogger.debug("datastore " + obj.getName() + ": null host property");
                }
            } else {
                tLogger.debug("datastore " + obj.getName() + ": not on appliance, ip: " + obj.getIpAddress()
                        + ", mountDir: " + obj.getMountDirectory());
            }
        }
        // All collected VMs are appended at the end, after every datastore has been seen.
        residentVmsOut.addAll(uniqueVms);
        return newDatastores;
    }

    /**
     * Reads the datastore's properties at datastoreIndex and delegates; the datastore's MOR value
     * becomes the cache key.
     */
    DatastoreCacheObj createDatastoreCacheObj(NavigatorResult queryDatastores, int datastoreIndex,
            Set<String> localIps) throws NotReadyException {
        String name = queryDatastores.getPropertyValueAsString(datastoreIndex, "name");
        String url = queryDatastores.getPropertyValueAsString(datastoreIndex, "summary.url");
        Boolean isAccessible = queryDatastores.getPropertyValueAsBoolean(datastoreIndex,
                "summary.accessible");
        DatastoreInfo datastoreInfo = (DatastoreInfo) queryDatastores.getPropertyValue(datastoreIndex,
                "info");
        String mor = queryDatastores.getMOR(datastoreIndex).get_value();
        return createDatastoreCacheObj(name, url, isAccessible, datastoreInfo, mor, localIps);
    }

    /**
     * Finds the datastore's server address and mount directory from the URL, or from its info. It
     * then marks the datastore on the appliance when that address is a local IP or when it is a
     * storage container. VMFS and local datastores get no address and are never on the appliance.
     */
    private DatastoreCacheObj createDatastoreCacheObj(String name, String url, Boolean isAccessible,
            DatastoreInfo datastoreInfo, String mor, Set<String> localIps) throws NotReadyException {
        String ipAddress = null;
        String mountDirectory = null;
        boolean onAppliance = false;
        boolean isStorageContainer = false;
        com.pelvemex.vm.Datastore.DatastoreType dsType = com.pelvemex.vm.Datastore.DatastoreType.NFS;
        // URLs in the netfs or sanfs form give the address and mount path directly; anything else
        // is inspected through datastoreInfo.
        Matcher matcher = vCenterDatastoreUrlPattern.matcher(url);
        if (matcher.matches()) {
            ipAddress = matcher.group(2);
            mountDirectory = matcher.group(3);
            // The path is wrapped in slashes, so "exports/ds" becomes "/exports/ds/".
            if (!mountDirectory.startsWith("/")) {
                mountDirectory = "/" + mountDirectory;
            }
            if (!mountDirectory.endsWith("/")) {
                mountDirectory = mountDirectory + "/";
            }
        } else {
            String hostnameOrIp = "";
            // NAS info gives a remote host name or IP and a path, and the path is used as
            // returned, without the slash wrapping.
            if (datastoreInfo instanceof NasDatastoreInfo) {
                HostNasVolume nasVolume = ((NasDatastoreInfo) datastoreInfo).getNas();
                hostnameOrIp = nasVolume.getRemoteHost();
                mountDirectory = nasVolume.getRemotePath();
            } else if (datastoreInfo instanceof VmfsDatastoreInfo
                    || datastoreInfo instanceof LocalDatastoreInfo) {
                // skip
            } else {
                // Check if it is a storage container.
                String containerId = VasaUtil.getStorageContainerIdFromDatastoreUrl(datastoreInfo.getUrl());
                // Only a non-blank container id that VasaUtil confirms makes the datastore a VVol
                // datastore, with a mount directory from VasaUtil.
                if (StringUtils.isNotBlank(containerId)
                        && VasaUtil.datastoreIsStorageContainer(tLogger, containerId)) {
                    tLogger.debug("Found storage container datastore: " + datastoreInfo.name);
                    isStorageContainer = true;
                    mountDirectory = VasaUtil.getStorageContainerMountDirectory(containerId);
                    dsType = com.pelvemex.vm.Datastore.DatastoreType.VVOL;
                }
            }
            // A name that cannot be resolved leaves ipAddress null, so the datastore is not on the
            // appliance unless it is a storage container.
            if (StringUtils.isNotBlank(hostnameOrIp)) {
                try {
                    InetAddress addr = InetAddress.getByName(hostnameOrIp);
                    ipAddress = addr.getHostAddress();
                } catch (UnknownHostException e) {
                    Log.log(Log.Message.DISCOVERY_RESOLVE_DATASTORE_IP_FAILURE, new Object[] { hostnameOrIp });
                }
            }
        }
        // A storage container counts as on the appliance even without a local IP.
        onAppliance = (ipAddress != null && localIps.contains(ipAddress)) || isStorageContainer;
        return new DatastoreCacheObj(name, url, mor, isAccessible, ipAddress, mountDirectory, null,
                onAppliance, dsType);
    }

    /**
     * Unknown datastores, missing from the map, count as not hosted.
     */
    boolean hostedByAppliance(ManagedObjectReference datastoreMOR) {
        DatastoreCacheObj datastore = getDatastoreToCacheObjMapValue(datastoreMOR.get_value());
        return datastore == null ? false : datastore.isOnAppliance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    /**
     * Returns false and parks the VM at the first sync-repl secondary datastore when no live
     * Pelvemex UUID exists or the live one equals instanceUuid. A null or empty list always returns
     * true.
     */
    protected boolean proceedVmDiscovery(final String instanceUuid, List<com.pelvemex.vm.Datastore> datastores) {
        // Each sync-repl secondary datastore repeats the same UUID check, so only the first one
        // decides. Returning false also parks the VM, a side effect the caller relies on when it
        // skips building the VM.
        if (CollectionUtils.isEmpty(datastores)) {
            return true;
        }
        for (com.pelvemex.vm.Datastore ds : datastores) {
            if (isSyncReplSecondary(ds.getRelativeMountDirectory())) {
                // Park the VM unless a different live Pelvemex UUID is associated with it.
                String tUuid = getUuidAssociation().getLivePelvemexUuid(instanceUuid);
                // A different live UUID lets discovery continue on to the remaining datastores.
                if ((tUuid == null) || instanceUuid.equals(tUuid)) {
                    SyncReplSecondaryUuidUpdatesService.park(instanceUuid);
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean isSyncReplSecondary(final String submount) {
        return ServiceGroupHelper.isSyncReplSecondary(submount);
    }

    /**
     * Build a list of cached virtual machine objects from the VMs found by the Navigator.
     * VMs that look partially configured are skipped in the first pass and processed
     * in a second pass.
     * @param vc - the vCenter connection
     * @param cachedVms - a collection of cached VMs
     * @param vmsOut - the map of VMs that this function fills
     * @param newNodeCacheManager - the node cache manager used to build the virtual nodes
     */
    private void buildCachedVirtualMachines(
        VcConnection vc, NavigatorResult cachedVms,
        Map<String, VirtualMachine> vmsOut,
        VmwareNodeCacheManager newNodeCacheManager) {
        // Per-stage timers are only printed at debug level 4 after the loop.
        PerformanceTimer getVmPropertiesTimer = new PerformanceTimer("buildCacheVms-getVmProperties");
        PerformanceTimer addDiskTimer = new PerformanceTimer("buildCacheVms-addDisk");
        PerformanceTimer addFileTimer = new PerformanceTimer("buildCacheVms-addFile");
        PerformanceTimer trackDupUuidTimer = new PerformanceTimer("buildCacheVms-trackDupUuid");
        PerformanceTimer globalDupUuidTimer = new PerformanceTimer("buildCacheVms-globalkDupUuid");
        PerformanceTimer buildViNode = new PerformanceTimer("buildCacheVms-buildViNode");
        PhaseTimer timer = new PhaseTimer(this.tLogger, "buildCacheVms");

        timer.nextPhase("buildCacheVms starts, vm count is " + cachedVms.size(), 2);

        // Records every MOR handled so far. The second pass only picks up VMs the first pass
        // skipped as partially configured.
        Set<ManagedObjectReference> processedCachedVms = Sets.newHashSet();
        int i=0;
        int cacheVmLoopCount = 1;
        // Example with three VMs where index 1 is partial. Pass one handles 0 and 2, so the set
        // has 2 entries against 3. Pass two skips 0 and 2, handles 1, and then stops because it is
        // the second pass.
        while (true) {
            if (i >= cachedVms.size()) {
                // End of a pass: start a second pass for the VMs skipped in the first one
                if ((processedCachedVms.size() == i) || (cacheVmLoopCount == 2)) {
                    // Stops after the first pass when nothing was deferred, and always stops after
                    // the second pass.
                    break;
                }
                cacheVmLoopCount++;
                i = 0;
                if (cacheVmLoopCount > 2) {
                    break;
                }
                continue;
            }
            VirtualMachineCacheObj cacheObj = null;
            // A VM is deferred only in the first pass; in the second pass a partially configured
            // VM is built anyway.
            if (processedCachedVms.contains(cachedVms.getMOR(i)) ||
                ((cacheVmLoopCount < 2) &&
                 isPartiallyConfiguredVm(cachedVms.getPropertyValueAsString(i, "config.instanceUuid"), vc, cachedVms.getMOR(i)))) {
                i++;
                continue;
            }
            // Marked before the datastore checks, so VMs skipped for missing datastores still
            // count as processed and do not trigger a second pass.
            processedCachedVms.add(cachedVms.getMOR(i));
            try {
                // A VM without datastore information is skipped without logging at error level.
                ArrayOfManagedObjectReference datastoreArray = (ArrayOfManagedObjectReference)cachedVms.getPropertyValue(i, "datastore");
                if (datastoreArray == null) {
                    this.tLogger.debug("vm datastore is null, continue");
                    i++;
                    continue;
                }
                ManagedObjectReference[] datastoreMORs = datastoreArray.getManagedObjectReference();
                if ((datastoreMORs == null) || (datastoreMORs.length == 0)) {
                    this.tLogger.debug("vm datastore mor is null or size==0, continue");
                    i++;
                    continue;
                }
                // Tries each appliance-hosted datastore until one builds the VM. A break ends the
                // loop on success or when the duplicate tracker rejects the VM; continue tries the
                // next datastore after other rejections.
                for (int j=0; j<datastoreMORs.length; j++) {
                    ManagedObjectReference datastoreMOR = datastoreMORs[j];
                    if (datastoreMOR == null) {
                        this.tLogger.debug("vm datastore MOR array has null object at index " + j + ". skipping");
                        continue;
                    }
                    // VMs on datastores outside the appliance are skipped here, before any
                    // properties are read.
                    if (hostedByAppliance(datastoreMOR) == false) {
                        this.tLogger.debug(
                            "Datastore MOR: " +
                            datastoreMOR.get_value() +
                            " VM name: " +
                            cachedVms.getPropertyValueAsString(i, "name") +
                            " vmVcenterUuid: " +
                            cachedVms.getPropertyValueAsString(i, "config.instanceUuid") +
                            " vmBiosUuid: " +
                            cachedVms.getPropertyValueAsString(i, "config.uuid") +
                            " not hosted by us, skip");
                        continue;
                    }

                    // Cache object building and the disk scan below run again for each datastore
                    // the loop tries.
                    getVmPropertiesTimer.start();
                    // Get the VM properties.
                    cacheObj = getVirtualMachineCacheObj(cachedVms, newNodeCacheManager, i);
                    getVmPropertiesTimer.stop();
                    // A null cache object, caused by a missing MOR, an empty instance UUID or an
                    // error, moves on to the next datastore.
                    if (cacheObj == null) {
                        this.tLogger.debug("cannot create cache object, skipping");
                        continue;
                    }
                    addDiskTimer.start();
                    // Must run before addAllFilesToVm: it fills the VVol file list and the disk
                    // datastores used below.
                    addDisks(cacheObj, cachedVms, i);
                    addDiskTimer.stop();

                    // A disk whose datastore was not found in the map contributes a null entry.
                    List<com.pelvemex.vm.Datastore> datastores = new ArrayList<>();
                    if (cacheObj.getDisks() != null) {
                        for (VirtualMachineCacheObj.Disk disk : cacheObj.getDisks()) {
                            datastores.add(disk.getDatastore());
                        }
                    }
                    // A parked or skipped VM is not built and not added to vmsOut.
                    if (!proceedVmDiscovery(cacheObj.getVCenterUuid(), datastores)) {
                        continue;
                    }
                    // Get the instance object
                    VmwareVirtualMachine vm = new VmwareVirtualMachine(vmManager, vCenterPerformance, cacheObj, datastores);
                    // The VmwareVirtualMachine is created only after the cache object, its disks
                    // and its datastores are known.
                    this.tLogger.debug2("VCenterCacheInstance.buildCachedVirtualMachines: prepare VmwareVirtualMachine for warehouse: " + vm.toString());

                    addFileTimer.start();
                    // addAllFilesToVm adds the VM's layout files and the VVol files gathered by
                    // addDisks.
                    addAllFilesToVm(vm, cachedVms, i);
                    addFileTimer.stop();
                    // discoverSubdir runs only after all files have been added.
                    vm.discoverSubdir();
                    trackDupUuidTimer.start();
                    // This result decides whether the VM is kept; each later rejection removes
                    // vm.uuid() from vmsOut again.
                    DuplicateUuidDetector.DuplicateUuidTrackerResult trackerResult =
                        dupUuidDetector.trackDuplicatesAndUpdateCache(vc, vm, vmsOut, cachedVms.getMOR(i));
                    trackDupUuidTimer.stop();
                    // A VM the tracker did not add ends the datastore loop; it is not retried on
                    // another datastore.
                    if (!trackerResult.isAddedToCache()) {
                        // don't track the VM at this point
                        break;
                    }

                    // A VM in an active SYNC_VM job reuses the Pelvemex UUID already associated with
                    // its UUID instead of going through setPelvemexUuid. If no association exists,
                    // the VM is skipped and any entry for it is dropped from vmsOut.
                    if (isSyncVmOperation(vm)) {
                        // A VM in a running SYNC_VM job takes its existing UUID association
                        // instead of getting one assigned.
                        this.tLogger.debug("VM is part of SyncVm operation: " + vm.name() + ", " + vm.uuid());
                        String pelvemexUuid = getUuidAssociation().getPelvemexUuid(vm.uuid());
                        if (StringUtils.isBlank(pelvemexUuid)) {
                            String message = "Failed to find pelvemexUuid for VM in SyncVm operation";
                            LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_INCOMPLETE, vm.name(), vm.uuid(), getVCenterHostname(), message);
                            vmsOut.remove(vm.uuid());
                            continue;
                        } else {
                            vm.setPelvemexUuid(pelvemexUuid);
                        }
                    } else {
                        //Set the pelvemex unique UUID for that VM
                        try {
                            // IncompleteVmException means no UUID could be assigned yet; the VM is
                            // dropped for now and retried on a later refresh.
                            getUuidAssociation().setPelvemexUuid(vm);
                        } catch (IncompleteVmException e) {
                            LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_INCOMPLETE, vm.name(), vm.uuid(), getVCenterHostname(), e.toString());
                            vmsOut.remove(vm.uuid());
                            continue;
                        }
                    }

                    // The VM is only kept with a non-empty Pelvemex UUID. Otherwise its entry is
                    // dropped from vmsOut and the hourly skip message is logged.
                    if ((vm.getPelvemexUuid() != null) && !vm.getPelvemexUuid().equals("")) {

                        // The node cache is optional; with a null manager no node is made and no
                        // path is set.
                        if (newNodeCacheManager != null) {
                            buildViNode.start();
                            // The assertion only runs with -ea. The runtime check throws a
                            // ConnectionError, which the catch below turns into a logged skip of
                            // this VM while the loop goes on.
                            assert (vc.isValid()) : "Invalid connection" + vc.toString();
                            if (vc.isValid() == false) {
                                throw new VirtualMachineManager.ConnectionError("buildCachedVirtualMachines: cannot create a managed entity object. Reason: the connection with the vCenter is already bad");

                            }
                            //create virtual node
                            ManagedEntity entity = MorUtil.createExactManagedEntity(vc.getServiceInstance().getServerConnection(), cachedVms.getMOR(i));
                            ManagedEntity parentEntity = null;
                            if (cacheObj.getParentMor() != null) {
                                parentEntity = MorUtil.createExactManagedEntity(vc.getServiceInstance().getServerConnection(), cacheObj.getParentMor());
                            }
                            // The template flag and uuid are passed so the node tree can tell
                            // templates from VMs; the node's path is copied to both the cache
                            // object and the VM.
                            VirtualNode vNode = newNodeCacheManager.createNode(entity, parentEntity, cacheObj.isTemplate(), vm.uuid());
                            if (vNode != null) {
                                cacheObj.setPath(vNode.getPath());
                                vm.setPath(vNode.getPath());
                            }
                            buildViNode.stop();
                        }

                        // track and check for duplicate VM UUIDs across all VCs
                        globalDupUuidTimer.start();
                        // The check covers VMs of all vCenters. A unique VM ends the datastore
                        // loop; a duplicate is removed and the next datastore is tried.
                        boolean isGlobalUnique = GlobalDuplicateUuidDetector.getInstance().vmUnique(vm, vmManager);
                        globalDupUuidTimer.stop();
                        if (isGlobalUnique) {
                            break;
                        } else {
                            // Remove the duplicate UUID from the VM list
                            vmsOut.remove(vm.uuid());
                        }
                    } else {
                        // Reached when UUID assignment left an empty UUID; the message is limited
                        // to once per hour.
                        LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_NULL_TUUID, vm.name(), vm.uuid(), getVCenterHostname());
                        vmsOut.remove(vm.uuid());
                    }
                }
            } catch (Exception ex) {
                // Any error while building one VM is logged at most every ten minutes and the loop
                // moves to the next VM.
                String affectedVm = "Unknown";
                if (cacheObj != null) {
                    affectedVm = cacheObj.name;
                }
                LogThrottler.logEveryTenMins(Log.Message.VCACHE_BUILD_VM_CACHE_UNEXPECTED_ERROR, affectedVm, Log.backtrace(ex));
            }
            i++;
        }

        // Writes out the invalid-UUID messages that getVirtualMachineCacheObj recorded during the
        // loop.
        vmLogThrottler.logMessages();

        this.tLogger.debug4(getVmPropertiesTimer.toString());
        this.tLogger.debug4(addDiskTimer.toString());
        this.tLogger.debug4(addFileTimer.toString());
        this.tLogger.debug4(trackDupUuidTimer.toString());
        this.tLogger.debug4(globalDupUuidTimer.toString());
        this.tLogger.debug4(buildViNode.toString());
        timer.done(false, 2);
    }

    /**
     * True when this connection's MOR cache holds a different MOR under the same instance UUID.
     * Cache expiry is ignored, so an old entry still marks the VM as partial for the first pass.
     */
    private boolean isPartiallyConfiguredVm(String vmUuid, VcConnection vc, ManagedObjectReference moRef) {
        synchronized (vc.morMap) {
            // A null uuid is looked up as a key like any other and normally finds nothing.
            ManagedObjectReference cachedMor = vc.getVmCachedObjectReference(vmUuid);
            if ((cachedMor != null) && !cachedMor.equals(moRef)) {
                this.tLogger.warn("VM " + moRef.get_value() + " is a partially configured VM with the same instanceUuid "
                    + vmUuid + " as an existing VM");
                return true;
            }
            return false;
        }
    }

    /**
     * The VM's instance UUID is the job key checked against running SYNC_VM workflows.
     */
    private boolean isSyncVmOperation(VirtualMachine vm) {
        String key = vm.uuid();
        return JobService.getInstance().isRestrictedWorkflowActive(Collections.singletonList(key),
                Collections.singletonList(JobType.SYNC_VM));
    }

    /**
     * Returns null when neither metadata nor custom attributes produced a collection; otherwise
     * metadata comes first, then custom attributes.
     */
    private List<TagCollection> prepareVMtags(NavigatorResult cachedVms, int vmIndex) {
        List<TagCollection> tags = null;

        List<TagCollection> vmTags    = prepareVMmetadata(cachedVms, vmIndex);
        List<TagCollection> customAttrTags = prepareVMcustomAttr(cachedVms, vmIndex);

        // A new list is only created when there is something to add, so callers receive null
        // rather than an empty list.
        if (CollectionUtils.isNotEmpty(vmTags)) {
            tags = new ArrayList<>();
            tags.addAll(vmTags);
        }

        if (CollectionUtils.isNotEmpty(customAttrTags)) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            tags.addAll(customAttrTags);
        }

        return tags;
    }

    /**
     * Builds one VSPHERE_METADATA collection keyed by property path, for example
     * "config.hardware.numCPU" to ["4"]. Blank or null values are left out, and an empty result
     * gives null.
     */
    private List<TagCollection> prepareVMmetadata(NavigatorResult cachedVms, int vmIndex) {
        List<TagCollection> tags = null;
        String srcInstance = getVCenterHostname();
        String[] vmMetaDatas = {
            "config.hardware.numCPU",
            "config.hardware.memoryMB",
            "guest.guestId",
            "guest.guestFamily",
            "guest.guestFullName",
            "guest.ipAddress",
            "config.guestFullName",
            "config.guestId",
            "guest.screen.width",
            "guest.screen.height"
        };

        // Each key maps to a one-element list because TagCollectionImpl takes multi-valued pairs.
        HashMap<String, List<String>> keyValuePairs = new HashMap<>();
        for (String metadata : vmMetaDatas) {
            String value = cachedVms.getPropertyValueAsString(vmIndex, metadata);
            // Apparently, getPropertyValueAsString can return null in some cases.
            if ((value != null) && (value.trim().length() > 0)) {
                List<String> valueList = new ArrayList<>();
                valueList.add(value);
                keyValuePairs.put(metadata, valueList);
            }
        }

        // The result's timestamp is stamped on the collection, so all tags of one query share a
        // time.
        if (!keyValuePairs.isEmpty()) {
            tags = new ArrayList<>();
            TagCollectionImpl tagObject = new TagCollectionImpl("VSPHERE_METADATA", srcInstance, keyValuePairs, cachedVms.getTimestamp());
            this.tLogger.debug("VCenterCacheInstance.prepareVMmetadata: add tagObject: " + tagObject.getTagCollectionAsString());
            tags.add(tagObject);
        }

        return tags;
    }

    /**
     * Maps custom field values to field names through the VM's availableField definitions. For
     * example, definition 101 named "Owner" and a value "ops" under key 101 give {"Owner":
     * ["ops"]}, with 101 to "Owner" recorded in keyToNameMap.
     */
    private List<TagCollection> prepareVMcustomAttr(NavigatorResult cachedVms, int vmIndex) {
        String srcInstance = getVCenterHostname();
        List<TagCollection> tags = null;
        HashMap<String, List<String>> keyValuePairs = new HashMap<>();

        // Definitions are read from the same result row as the values, so the keys match.
        Map<Integer, String> cfdMap = getCustomFieldDefMap(cachedVms, vmIndex);
        ArrayOfCustomFieldValue cfvArrayObject = (ArrayOfCustomFieldValue)cachedVms.getPropertyValue(vmIndex, "customValue");
        HashMap<Integer, String> keyToNameMap = new HashMap<>();

        if (cfvArrayObject != null) {
            CustomFieldValue[] cfv = cfvArrayObject.CustomFieldValue;
            if (cfv != null) {
                for (int i = 0; i < cfv.length; i++) {
                    // All VMWare custom field values are strings
                    String value = ((CustomFieldStringValue)cfv[i]).value;
                    // Every value is cast to CustomFieldStringValue. A cast failure reaches the
                    // catch in getVirtualMachineCacheObj, which logs it and leaves the VM without
                    // tags.
                    if ((value != null) && (value.trim().length() > 0)) {
                        Integer intKey = new Integer(cfv[i].getKey());
                        // Values whose key has no named definition are logged and skipped.
                        String key = cfdMap.get(intKey);
                        if (key != null) {
                            List<String> valueList = new ArrayList<>();
                            valueList.add(value);
                            keyValuePairs.put(key, valueList);
                            keyToNameMap.put(intKey, key);
                        } else {
                            this.tLogger.debug("prepareVMcustomAttr: Failed to lookup Custom Field Def for key: " + cfv[i].getKey());
                        }
                    }
                }
            }
        }

        // keyToNameMap holds only the keys actually used, so the tag collection can map names back
        // to field keys.
        if (!keyValuePairs.isEmpty()) {
            tags = new ArrayList<>();
            VmwareTagCollection tagObject =
                new VmwareTagCollection("VSPHERE_CUSTOM_ATTRIBUTES", srcInstance, keyValuePairs, cachedVms.getTimestamp());
            tagObject.setCustomAttrKeyToNameMap(keyToNameMap);

            this.tLogger.debug("VCenterCacheInstance.prepareVMcustomAttr: add tagObject: " + tagObject.getTagCollectionAsString());
            tags.add(tagObject);
        }

        return tags;
    }

    /**
     * Key-to-name map of the VM's custom field definitions; definitions without a name are
     * skipped, and a repeated key keeps the later name.
     */
    private Map<Integer, String> getCustomFieldDefMap(NavigatorResult cachedVms, int vmIndex) {
        HashMap<Integer, String> map = new HashMap<>();

        ArrayOfCustomFieldDef cfdArrayObject = (ArrayOfCustomFieldDef)cachedVms.getPropertyValue(vmIndex, "availableField");
        if (cfdArrayObject != null) {
            CustomFieldDef[] cfda = cfdArrayObject.CustomFieldDef;
            if (cfda != null) {
                for (int i = 0; i < cfda.length; i++) {
                    if (cfda[i].getName() != null) {
                        map.put(new Integer(cfda[i].getKey()), cfda[i].getName());
                    }
                }
            }
        }
        return map;

    }


    /**
     * Creates a new VirtualMachineCacheObj object from the properties of the
     * VM at the given index.
     * @param cachedVms - a vector of VM objects
     * @param nodeCacheManager - used to look up the host name
     * @param i - index into the @param cachedVms
     * @return VirtualMachineCacheObj, or null if it cannot be created
     */
    VirtualMachineCacheObj getVirtualMachineCacheObj(
        NavigatorResult cachedVms,
        VmwareNodeCacheManager nodeCacheManager,
        int i) {
        // Any error thrown in building the object is logged and turns into a null result, which
        // buildCachedVirtualMachines treats as "skip this datastore".
        try {
            List<TagCollection> tags = null;

            // Get each property.
            String name = cachedVms.getPropertyValueAsString(i, "name");
            // Names arrive with "/", "\" and "%" escaped, and are unescaped before caching.
            name = unescapeVmName(name);
            Boolean isTemplate = cachedVms.getPropertyValueAsBoolean(i, "config.template");
            String biosUuid = cachedVms.getPropertyValueAsString(i, "config.uuid");
            String vcenterUuid = cachedVms.getPropertyValueAsString(i, "config.instanceUuid");
            this.tLogger.debug("getVirtualMachineCacheObj: biosUuid:" + biosUuid + ", vcenterUuid:" + vcenterUuid);
            String power = cachedVms.getPropertyValueAsString(i, "runtime.powerState");

            // The host name comes from the node cache being built; buildVcenterObjects creates
            // host nodes before this runs, otherwise the name stays empty.
            ManagedObjectReference hostMOR = (ManagedObjectReference)cachedVms.getPropertyValue(i, "runtime.host");
            String hostname = "";
            if (hostMOR != null) {
                VirtualNode node = nodeCacheManager.findNodeById(hostMOR.getVal());
                if (node != null) {
                    hostname = node.getName();
                }
            }

            // A missing MOR or an empty instance UUID is counted in the throttled log and makes
            // the VM unusable.
            ManagedObjectReference moref = cachedVms.getMOR(i);
            if (moref == null) {
                vmLogThrottler.trackLogMessage(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, name);
                return null;
            }

            // Only the empty string is tested here.
            if (vcenterUuid.isEmpty()) {
                vmLogThrottler.trackLogMessage(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, name);
                return null;
            }

            ManagedObjectReference parentMoref = (ManagedObjectReference)cachedVms.getPropertyValue(i, "parent");

            // Tags are built only when tag collection is on, matching the filter spec that did or
            // did not request the tag properties.
            if (Constants.getTagCollectionDisable() == false) {
                try {
                    tags = prepareVMtags(cachedVms, i);
                } catch (Exception ex) {
                    this.tLogger.error("Failed to get the custom attribute.", ex);
                }
            }

            // Use interned strings
            String powerStr = power != null ? power.intern() : power;
            // Interning lets the many VMs with the same power state or host share one string.
            String hostnameStr = hostname != null ? hostname.intern() : hostname;

            // Build the cache object
            VirtualMachineCacheObj vm =
                new VirtualMachineCacheObj(name, isTemplate, biosUuid, vcenterUuid, moref.getVal(), powerStr,
                    hostnameStr, System.currentTimeMillis(), parentMoref, tags);

            // Memory and CPU values are optional; a bad type is logged and the VM is still
            // returned.
            try {
                Object memoryProvisionedMB = cachedVms.getPropertyValue(i, "config.hardware.memoryMB");
                Object numCpu = cachedVms.getPropertyValue(i, "config.hardware.numCPU");
                if (memoryProvisionedMB != null) {
                    vm.setMemoryProvisionedMB( (Integer)memoryProvisionedMB);
                }
                if (numCpu != null) {
                    vm.setNumCpu((Integer)numCpu);
                }
             } catch (Exception e) {
                 this.tLogger.error("Exception reading VM properties 'config.hardware.memoryMB' or 'config.hardware.numCPU'", e);
             }

             // Get the guest operating system version.
             VmGuestOsInfo vmGuestOsInfo = getVmGuestInfo(cachedVms, i);
             // Guest OS data comes from config.guestFullName, config.guestId and guest.ipAddress
             // in the same result row.
             vm.setGuestOsInfo(vmGuestOsInfo);

             return vm;
         } catch (Throwable e) {
             Log.log(Log.Message.VCENTER_GET_VM_CACHE_FAILED, e.getMessage());
             return null;
         }
    }

    /**
     * Adds the disks of the VM to the cache object and sets its support mode
     * when no disks are found.
     * @param vmCacheObj - object containing information about the vm
     * @param cachedVms - a collection of cached VMs
     * @param vmIndex - index into the @param cachedVms
     */
    private void addDisks(VirtualMachineCacheObj vmCacheObj, NavigatorResult cachedVms, int vmIndex) {

        // Both properties come from the same result row; a null layout makes addDisksInternal add
        // nothing.
        VirtualMachineFileLayoutEx layout = (VirtualMachineFileLayoutEx)cachedVms.getPropertyValue(vmIndex, "layoutEx");
        ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice)cachedVms.getPropertyValue(vmIndex, "config.hardware.device");

        // Without a device list the VM is marked as missing disks right away.
        if (deviceArray != null) {
            // Process each virtual device, filtering out the disks and the datastores
            // they reside on.
            addDisksInternal(vmCacheObj, layout, deviceArray.getVirtualDevice());
            //look at support mode mask to test for nullity
            if (vmCacheObj.supportModeIsNull(vmCacheObj.supportMode)) {
                // An empty support mode after the scan means no disk was recorded, either because
                // none is on the appliance or because the layout was missing. Recovery
                // placeholders are told apart from ordinary VMs by name.
                if (RecoveryManagerImpl.getInstance().isVMwareRecoveryPlaceholderVm(vmCacheObj.getName())) {
                    vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM);
                } else {
                    vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS);
                }
            }
        } else {
            vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS);
        }
    }

    /**
     * Summary filled by prepareFileLookup: the last swap file seen in the layout, and the number
     * of snapshot data files.
     */
    class FileInformation
    {
        // the swap file
        VirtualMachineFileLayoutExFileInfo swapFile = null;
        // count all the snapshots
        int snapshotDataFileCount = 0;
    }

    /**
     * Always returns a struct. Unknown backing types get defaults and are marked unrecognized, and
     * a null id from a known type gets a name synthesized from the VM and disk label.
     */
    protected FileBackingInfoStruct translateVirtualDeviceFileBackingInfo(
            VirtualDeviceFileBackingInfo fileBackingInfo, VirtualMachineCacheObj vmCacheObj, String diskLabel,
            String diskPath)
    {
        FileBackingInfoStruct info = getFileBackingInfoStruct(fileBackingInfo);
        if( info == null )
        {
            info = new FileBackingInfoStruct();
            handleUnrecognizedFileBacking(fileBackingInfo, info, vmCacheObj, diskLabel, diskPath);
        }
        // The default struct from an unknown type carries NO_UUID, so handleNullDiskId only runs
        // for known types whose backing has no id.
        if( info.contentIdOrUuid == null )
        {
            handleNullDiskId(fileBackingInfo, info, vmCacheObj, diskLabel, diskPath);
        }
        return info;
    }

    // Returns null for backing types that are not one of the known virtual disk formats.
    protected FileBackingInfoStruct getFileBackingInfoStruct(VirtualDeviceFileBackingInfo fileBackingInfo)
    {
        // Flat version 1 and 2 disks are supported. Raw disk mappings and sparse disks are kept
        // but marked unrecognized. Version 1 types give a content id and the others a uuid.
        FileBackingInfoStruct info = new FileBackingInfoStruct();

        if (fileBackingInfo instanceof VirtualDiskFlatVer1BackingInfo)
        {
            VirtualDiskFlatVer1BackingInfo flatVer1BackingInfo = (VirtualDiskFlatVer1BackingInfo) fileBackingInfo;
            info.contentIdOrUuid = flatVer1BackingInfo.getContentId();
            info.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
            info.description = "";
            info.diskMode = flatVer1BackingInfo.diskMode;
        }
        else if (fileBackingInfo instanceof VirtualDiskFlatVer2BackingInfo)
        {
            VirtualDiskFlatVer2BackingInfo flatVer2BackingInfo = (VirtualDiskFlatVer2BackingInfo) fileBackingInfo;
            info.contentIdOrUuid = flatVer2BackingInfo.getUuid();
            info.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
            info.description = "";
            info.diskMode = flatVer2BackingInfo.diskMode;
        }
        else if (fileBackingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo)
        {
            // The raw mapping's uuid is kept even though the disk is marked unrecognized.
            VirtualDiskRawDiskMappingVer1BackingInfo rawDiskMappingVer1BackingInfo = (VirtualDiskRawDiskMappingVer1BackingInfo) fileBackingInfo;
            info.contentIdOrUuid = rawDiskMappingVer1BackingInfo.getUuid();
            info.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
            info.description = "Raw disk mapping virtual disk format";
            info.diskMode = rawDiskMappingVer1BackingInfo.diskMode;
        }
        else if (fileBackingInfo instanceof VirtualDiskSparseVer1BackingInfo)
        {
            VirtualDiskSparseVer1BackingInfo sparseVer1BackingInfo = (VirtualDiskSparseVer1BackingInfo) fileBackingInfo;
            info.contentIdOrUuid = sparseVer1BackingInfo.getContentId();
            info.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
            info.description = "Sparse virtual disk format.";
            info.diskMode = sparseVer1BackingInfo.diskMode;
        }
        else if (fileBackingInfo instanceof VirtualDiskSparseVer2BackingInfo)
        {
            VirtualDiskSparseVer2BackingInfo sparseVer2BackingInfo = (VirtualDiskSparseVer2BackingInfo) fileBackingInfo;
            info.contentIdOrUuid = sparseVer2BackingInfo.getUuid();
            info.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
            info.description = "Sparse virtual disk format";
            info.diskMode = sparseVer2BackingInfo.diskMode;
        }
        else
        {
            // A null here makes translateVirtualDeviceFileBackingInfo fall back to the default
            // struct.
            return null;
        }

        return info;
    }

    /**
     * Records each file-backed virtual disk on an appliance datastore, with the files of its
     * layout chain and any VVol extents. Afterwards it adds the swap file when it sits on one of
     * the disks' datastores. Non-disk devices, non-file backings and disks on other datastores are
     * skipped.
     */
    @VisibleForTesting
    protected void addDisksInternal(VirtualMachineCacheObj vmCacheObj, VirtualMachineFileLayoutEx layout,
            VirtualDevice[] devices)
    {
        // Without devices or layout nothing is recorded; addDisks then marks the VM as missing
        // disks or as a placeholder.
        if (devices == null || devices.length == 0)
        {
            return;
        }
        if (layout == null)
        {
            return;
        }
        // Collects the names of datastores holding this VM's disk files; the swap file is only
        // added when its datastore is among them.
        Set<String> localNames = new HashSet<>();

        HashMap<Integer, VirtualMachineFileLayoutExDiskLayout> diskLookup = new HashMap<>();
        HashMap<Integer, VirtualMachineFileLayoutExFileInfo> fileLookup = new HashMap<>();
        HashMap<Integer, String> scsiLookup = new HashMap<>();
        // Indexes layout files by key and finds the swap file and snapshot data count in one pass.
        FileInformation fileInformation = prepareFileLookup(layout, fileLookup);
        // Resets this VM's VVol file list before any extent or swap file is appended below.
        vmUuidVVolFilesMap.put(vmCacheObj.vcenterUuid, new ArrayList<VmwareVirtualMachine.File>());
        prepareDiskLookup(layout, diskLookup);
        // Maps each controller key to a label such as "SCSI 0" so disks can be named by bus and
        // unit.
        prepareScsiLookup(devices, scsiLookup);

        for (VirtualDevice device : devices)
        {
            if (!(device instanceof com.vmware.vim25.VirtualDisk))
            {
                continue;
            }

            com.vmware.vim25.VirtualDisk virtualDisk = (com.vmware.vim25.VirtualDisk) device;
            VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
            // Non-file backings are logged under the shared throttle and skipped.
            if (!(backingInfo instanceof VirtualDeviceFileBackingInfo))
            {
                if (okToLogInvalidFileBacking())
                {
                    Log.log(Log.Message.VCENTER_DEVICE_BACKING, new Object[]{backingInfo.toString()});
                }
                continue;
            }

            VirtualDeviceFileBackingInfo fileBackingInfo = (VirtualDeviceFileBackingInfo) backingInfo;
            // Disks without a datastore or on datastores outside the appliance are not recorded at
            // all.
            if (fileBackingInfo.getDatastore() == null
                    || !hostedByAppliance(fileBackingInfo.getDatastore()))
            {
                continue;
            }

            String diskPath = fileBackingInfo.getFileName();
            String hardDiskLabel = virtualDisk.getDeviceInfo().getLabel();
            final String diskLabel;
            String busPrefix = scsiLookup.get(virtualDisk.getControllerKey());
            if (busPrefix != null)
            {
                // For example a disk at unit 1 on the controller labelled "SCSI 0" becomes "SCSI
                // 0:1"; disks on unknown controllers keep the vCenter device label.
                diskLabel = busPrefix + ":" + virtualDisk.getUnitNumber();
            }
            else
            {
                diskLabel = hardDiskLabel;
            }

            // Gives the disk's id, description, support mode and mode; unknown types and null ids
            // are already resolved here.
            FileBackingInfoStruct infoStruct =
                    translateVirtualDeviceFileBackingInfo(fileBackingInfo, vmCacheObj, diskLabel, diskPath);
            String diskUuid = infoStruct.contentIdOrUuid;
            String diskDescription = infoStruct.description;
            String supportMode = infoStruct.supportMode;
            String diskMode = infoStruct.diskMode;

            String datastoreName = extractDatastoreName(diskPath);
            if (datastoreName != null)
            {
                localNames.add(datastoreName);
            }
            String relativeMountDirectory = null;

            // Found by MOR, and this lookup does not check whether the datastore is on the
            // appliance; the hostedByAppliance check above already did.
            DatastoreCacheObj diskDatastore = getLocalDatastoreByMor(fileBackingInfo.getDatastore().get_value());
            if (diskDatastore != null) {
                relativeMountDirectory = diskDatastore.getRelativeMountDirectory();
            }
            String realFilePath = getRealFilePath(diskPath, relativeMountDirectory);
            // Without a file id the descriptor is still recorded, but the disk is marked as
            // missing disks.
            long fileId = VmPelvemexUuid.getFileId(realFilePath);
            if (-1 == fileId) {
                supportMode = VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS;
            }
            // The descriptor file is recorded on the VM, and the disk with its chain files is
            // recorded below.
            vmCacheObj.addFile(new VirtualMachineFileCacheObj(
                    new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                    diskLabel,
                    realFilePath,
                    VirtualMachineFileCacheObj.VmFileType.diskDescriptor,
                    diskUuid,
                    supportMode,
                    diskDescription,
                    fileId));

            // Support modes and descriptions accumulate across disks, so one unrecognized disk
            // affects the whole VM.
            vmCacheObj.addSupportMode(supportMode);
            vmCacheObj.addDescription(diskDescription);

            String diskLabelStr = diskLabel != null ? diskLabel.intern() : diskLabel;
            String diskModeStr = diskMode != null ? diskMode.intern() : diskMode;
            VirtualMachineCacheObj.Disk diskCacheObj =
                    new VirtualMachineCacheObj.Disk(diskUuid, diskLabelStr, diskModeStr, diskDatastore,
                            System.currentTimeMillis());
            vmCacheObj.addDisk(diskCacheObj);
            // The device key ties the virtual disk to its entry in layoutEx's disk list.
            int key = virtualDisk.getKey();
            VirtualMachineFileLayoutExDiskLayout disk = diskLookup.get(key);
            if (disk != null)
            {
                // A disk without a chain keeps its descriptor but gets no chain files.
                VirtualMachineFileLayoutExDiskUnit[] diskUnits = disk.getChain();
                if (diskUnits == null)
                {
                    Log.log(Log.Message.VCENTER_SKIPPING_OVER_DISK_CHAIN, new Object[]{vmCacheObj.getName()});
                    continue;
                }
                for (VirtualMachineFileLayoutExDiskUnit diskUnit : diskUnits)
                {
                    int[] keys = diskUnit.getFileKey();
                    if (keys == null)
                    {
                        Log.log(Log.Message.VCENTER_SKIPPING_OVER_DISK_UNIT,
                                new Object[]{diskUnit.toString(), vmCacheObj.getName()});
                        continue;
                    }
                    for (int k : keys)
                    {
                        // Keys not present in the layout file list are skipped.
                        VirtualMachineFileLayoutExFileInfo file = fileLookup.get(k);
                        if (file == null)
                        {
                            continue;
                        }
                        VirtualMachineFileCacheObj.VmFileType type = VirtualMachineFileCacheObj.VmFileType.fileTypeFromString(file.getType());
                        String fileDatastoreName = extractDatastoreName(file.getName());
                        if (fileDatastoreName != null) {
                            localNames.add(fileDatastoreName);
                        }
                        // Chain files may live on another datastore, so each file's mount
                        // directory is looked up by its own datastore name, falling back to the
                        // disk's.
                        String fileRelativeMountDirectory = relativeMountDirectory;
                        com.pelvemex.vm.Datastore fileDiskDatastore = getLocalDatastore(fileDatastoreName);
                        if (fileDiskDatastore != null) {
                            fileRelativeMountDirectory = fileDiskDatastore.getRelativeMountDirectory();
                        }
                        realFilePath = getRealFilePath(file.getName(), fileRelativeMountDirectory);
                        fileId = VmPelvemexUuid.getFileId(realFilePath);
                        diskCacheObj.addFile(new VirtualMachineFileCacheObj(
                                new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                                diskLabel,
                                realFilePath,
                                type,
                                NO_UUID,
                                VirtualMachineCacheObj.SUPPORT_MODE_NULL,
                                diskDescription, fileId));

                        // On VVol datastores each descriptor file in the chain leads to its data
                        // VVol, whose extent file and snapshot extents are added to the disk.
                        if (diskDatastore != null && diskDatastore.getType().equals(com.pelvemex.vm.Datastore.DatastoreType.VVOL) &&
                                type.equals(VirtualMachineFileCacheObj.VmFileType.diskDescriptor)) {
                            StorageObject dataVVol = VasaUtil.getDataVVol(vmCacheObj.vcenterUuid,
                                                                          file.getName());
                            if (dataVVol != null) {
                                addDiskExtentFileForVVol(dataVVol, vmCacheObj, diskCacheObj,
                                                         diskLabel, diskDescription);
                                Collection<StorageObject> snapshotVVols = VasaUtil.getSnapshotsForVVol(dataVVol.getId());
                                if (CollectionUtils.isNotEmpty(snapshotVVols)) {
                                    for (StorageObject snapshotVVol: snapshotVVols) {
                                        addDiskExtentFileForVVol(snapshotVVol, vmCacheObj, diskCacheObj,
                                                                 diskLabel, diskDescription);
                                    }
                                }
                            } else {
                                 tLogger.warn("Data VVOL not found for VM Id : " +
                                              vmCacheObj.vcenterUuid + " and disk descriptor file " +
                                              file.getName());
                            }
                        }
                    }
                }
            }
        }
        // The swap file is only added when it sits on a datastore that also holds one of this VM's
        // disks.
        if (fileInformation.swapFile != null)
        {
            String path = fileInformation.swapFile.getName();
            String datastoreName = extractDatastoreName(path);
            if (datastoreName != null && localNames.contains(datastoreName))
            {
                String diskMountDirectory = null;
                com.pelvemex.vm.Datastore diskDatastore = getLocalDatastore(datastoreName);
                if (diskDatastore != null) {
                    diskMountDirectory = diskDatastore.getRelativeMountDirectory();
                }
                // The swap file gets the VM's instance UUID as its uuid and support mode YES.
                String realFilePath = getRealFilePath(fileInformation.swapFile.getName(), diskMountDirectory);
                long fileId = VmPelvemexUuid.getFileId(realFilePath);
                vmCacheObj.addSwapFile(new VirtualMachineFileCacheObj(
                        new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                        "Swap",
                        realFilePath,
                        VirtualMachineFileCacheObj.VmFileType.swap,
                        vmCacheObj.getVCenterUuid(),
                        VirtualMachineCacheObj.SUPPORT_MODE_YES,
                        "", fileId));
                // On VVol datastores the swap VVol's extent file is also added, and queued for
                // addAllFilesToVm, when its file id resolves.
                if (diskDatastore != null && diskDatastore.getDatastoreType() != null &&
                        diskDatastore.getDatastoreType().equals(com.pelvemex.vm.Datastore.DatastoreType.VVOL)) {
                    StorageObject swapVVol = VasaUtil.getSwapVVol(vmCacheObj.getVCenterUuid(), path);
                    if (swapVVol != null) {
                        String swapDiskFilePath = VasaUtil.getDiskExtentFilePathForVVol(swapVVol);
                        if (swapDiskFilePath != null) {
                            fileId = VmPelvemexUuid.getFileId(swapDiskFilePath);
                            if (fileId != -1L)
                            {
                                vmCacheObj.addSwapFile(new VirtualMachineFileCacheObj(
                                    new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                                    "Swap",
                                    swapDiskFilePath,
                                    VirtualMachineFileCacheObj.VmFileType.swap,
                                    vmCacheObj.getVCenterUuid(),
                                    VirtualMachineCacheObj.SUPPORT_MODE_NULL,
                                    "", fileId));
                                // The flags use only the file name after the last '/'.
                                String swapDiskFileName = swapDiskFilePath.substring(swapDiskFilePath.lastIndexOf('/') + 1);
                                VmwareVmFileFlags fileFlags = new VmwareVmFileFlags(swapDiskFileName,
                                     VirtualMachineFileCacheObj.VmFileType.swap.toString());
                                VmwareVirtualMachine.File vVolFile =
                                    new VmwareVirtualMachine.File(swapDiskFilePath, fileFlags, fileId);
                                vmUuidVVolFilesMap.get(vmCacheObj.vcenterUuid).add(vVolFile);
                            } else {
                                tLogger.warn("Swap disk extent file " + swapDiskFilePath +
                                             " VM with id " + vmCacheObj.getVCenterUuid() +
                                             "not found on filesystem. Skipping this file.");
                            }
                        }
                    } else {
                        tLogger.warn("Swap VVOL not found for VM Id : " +
                                vmCacheObj.getVCenterUuid() + " and swap file " + path);
                    }
                }
            }
        }
        // Any snapshot data file in the layout marks the VM as having snapshots.
        vmCacheObj.setHasSnapshots(fileInformation.snapshotDataFileCount != 0);
    }

    /**
     * Adds a VVol's extent file to the disk and queues it for addAllFilesToVm. Nothing is added
     * when the path is unknown; a path without a file id is only logged.
     */
    private void addDiskExtentFileForVVol(StorageObject vVol, VirtualMachineCacheObj vmCacheObj,
                                             VirtualMachineCacheObj.Disk diskCacheObj, String diskLabel,
                                             String diskDescription)
    {
        String diskExtentFilePath = VasaUtil.getDiskExtentFilePathForVVol(vVol);
        if (diskExtentFilePath != null) {
            long fileId = VmPelvemexUuid.getFileId(diskExtentFilePath);
            if (fileId != -1L) {
                diskCacheObj.addFile(new VirtualMachineFileCacheObj(
                        new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                        diskLabel,
                        diskExtentFilePath,
                        VirtualMachineFileCacheObj.VmFileType.diskExtent,
                        NO_UUID,
                        VirtualMachineCacheObj.SUPPORT_MODE_NULL,
                        diskDescription,
                        fileId));
                String diskExtentFileName = diskExtentFilePath.substring(diskExtentFilePath.lastIndexOf('/') + 1);
                VmwareVmFileFlags fileFlags = new VmwareVmFileFlags(diskExtentFileName,
                                                                    VirtualMachineFileCacheObj.VmFileType.diskExtent.toString());
                VmwareVirtualMachine.File vVolFile =
                        new VmwareVirtualMachine.File(diskExtentFilePath, fileFlags, fileId);
                // The list was created for this VM at the start of addDisksInternal, so it is
                // never null here.
                vmUuidVVolFilesMap.get(vmCacheObj.vcenterUuid).add(vVolFile);
            }
            else
            {
                tLogger.warn("Disk extent file " + diskExtentFilePath + " VM with id "
                             + vmCacheObj.vcenterUuid + "not found on filesystem. Skipping this file.");
            }
        }
    }

    /**
     * Names of datastores on the appliance, read under the datastore lock; an empty set means none
     * is known.
     */
    private Set<String> getLocalDatastoreNames()
    {
        Set<String> allDatastores = new HashSet<>();
        if (cachedDatastoreList != null)
        {
            synchronized (cachedDatastoreLock)
            {
                for (DatastoreCacheObj datastore : cachedDatastoreList)
                {
                    if (datastore.isOnAppliance())
                        allDatastores.add(datastore.getName());
                }
            }
        }
        return allDatastores;
    }

    /**
     * First on-appliance datastore with this name, or null; a null name never matches.
     */
    @VisibleForTesting
    protected DatastoreCacheObj getLocalDatastore(String name)
    {
        if (cachedDatastoreList != null)
        {
            synchronized (cachedDatastoreLock)
            {
                for (DatastoreCacheObj datastore : cachedDatastoreList)
                {
                    if (datastore.getName().equals(name) && datastore.isOnAppliance())
                    {
                        return datastore;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the entry regardless of whether it is on the appliance, and reads the map without
     * taking cachedDatastoreLock.
     */
    protected DatastoreCacheObj getLocalDatastoreByMor(String datastoreMor)
    {
        if (morToDatastoreCacheObjMap != null)
        {
            return morToDatastoreCacheObjMap.get(datastoreMor);
        }
        return null;
    }

    /**
     * Indexes layoutEx disks by device key so addDisksInternal can match each virtual disk to its
     * file chain.
     */
    private void prepareDiskLookup(VirtualMachineFileLayoutEx layout,
            HashMap<Integer, VirtualMachineFileLayoutExDiskLayout> diskMap)
    {
        VirtualMachineFileLayoutExDiskLayout[] disks = layout.getDisk();
        if (disks == null)
        {
            return;
        }
        for (int i = 0; i < disks.length; ++i)
        {
            int key = disks[i].getKey();
            diskMap.put(key, disks[i]);
        }
    }

    /**
     * Labels controller keys for five controller types; disks on other controllers fall back to
     * their device label.
     */
    private void prepareScsiLookup(VirtualDevice[] devices, HashMap<Integer, String> scsiMap) {
        for (VirtualDevice device : devices) {
            boolean found = false;
            int key = -1;
            int busNumber = -1;
            String value = "";

            if (device instanceof VirtualSCSIController) {
                found = true;
                VirtualSCSIController controller = (VirtualSCSIController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "SCSI " + busNumber;
            } else if (device instanceof VirtualIDEController) {
                found = true;
                VirtualIDEController controller = (VirtualIDEController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "IDE " + busNumber;
            } else if (device instanceof VirtualPS2Controller) {
                found = true;
                VirtualPS2Controller controller = (VirtualPS2Controller) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "PS2 " + busNumber;
            } else if (device instanceof VirtualPCIController) {
                found = true;
                VirtualPCIController controller = (VirtualPCIController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "PCI " + busNumber;
            } else if (device instanceof VirtualUSBController) {
                found = true;
                VirtualUSBController controller = (VirtualUSBController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "USB " + busNumber;
            }
            if (found) {
                scsiMap.put(key, value);
            }
        }
    }

    // TODO: Consider the case where layoutEx is null while taking the snapshot of a VM.
    private FileInformation prepareFileLookup(VirtualMachineFileLayoutEx layout, HashMap<Integer, VirtualMachineFileLayoutExFileInfo> fileMap) {

        // The caller has already returned on a null layout, so only a missing file array is
        // handled here.
        FileInformation fileInformation = new FileInformation();
        VirtualMachineFileLayoutExFileInfo[] files = layout.file;

        // No file information available; leave the fileMap empty.
        if (layout.file == null) {
            return fileInformation;
        }

        for (int i = 0; i < files.length; i++) {
            VmFileFlags.Type type = VmFileFlags.Type.fileTypeFromString(files[i].getType());
            // When several swap entries appear, the last one wins.
            if (type == VmFileFlags.Type.swap) {
                fileInformation.swapFile = files[i];
            }
            if (type == VmFileFlags.Type.snapshotData) {
                fileInformation.snapshotDataFileCount++;
            }
            // Later entries with the same key replace earlier ones.
            int key = files[i].getKey();
            fileMap.put(key, files[i]);
        }
        return fileInformation;
    }

    /**
     * Reverses the escapes vCenter applies to VM names. For example "a%2fb%255C" becomes
     * "a/b%255C", stays unchanged by the backslash step, and then "a/b%5C", because the percent
     * step runs last.
     */
    private String unescapeVmName(String name) {
        if (name == null) {
            return null;
        }

        name = slashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("/"));
        name = backslashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("\\"));
        name = percentPattern.matcher(name).replaceAll(Matcher.quoteReplacement("%"));

        return name;
    }

    /**
     * Major vSphere line detected by handleVersioning; isVSphere4, 5 and 6 compare against it.
     */
    enum VSphereVersion {
        UNSUPPORTED, VSPHERE_4, VSPHERE_5, VSPHERE_6
    }
;

    static {
        // Joins the entries with commas and puts " and " before the last one. With three entries,
        // index 0 gets ", " and index 1 gets " and ". A single entry gets no separator.
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(supportedVCenterVersions)) {
            for (int i = 0; i < supportedVCenterVersions.size(); i++) {
                sb.append(supportedVCenterVersions.get(i));
                if (supportedVCenterVersions.size() > 1) {
                    if (i < supportedVCenterVersions.size() - 2) {
                        sb.append(", ");
                    } else if (i == supportedVCenterVersions.size() - 2) {
                        sb.append(" and ");
                    }
                }
            }
            supportedVcenterVersionsDisplayStr = sb.toString();
        } else {
            supportedVcenterVersionsDisplayStr = "none";
        }
    }

    /**
     * Called on every build; everything after the early return runs only when the API version
     * changes.
     */
    void handleVersioning(ServiceInstance si) {
        String apiVersion = si.getAboutInfo().apiVersion;

        if (apiVersion.equals(previousApiVersion)) {
            return;
        }

        previousApiVersion = apiVersion;

        // An unsupported version is logged but does not stop the build.
        if (!isVSphereSupported(apiVersion)) {
            Log.log(Log.Message.VCENTER_VERSION_NOT_SUPPORTED,
                    new Object[] { apiVersion, getVCenterHostname(), supportedVcenterVersionsDisplayStr });
        } else {
            Log.log(Log.Message.VCENTER_VERSION_DETECTED, new Object[] { apiVersion, getVCenterHostname() });
            if (apiVersion.startsWith("4.")) {
                vSphereVersion = VSphereVersion.VSPHERE_4;

            } else if (apiVersion.startsWith("5.")) {
                vSphereVersion = VSphereVersion.VSPHERE_5;

            } else if (apiVersion.startsWith("6.")) {
                vSphereVersion = VSphereVersion.VSPHERE_6;
            }
        }
    }

    /**
     * Prefix match: "6.7.3" is supported when "6.7" is listed, and a blank version never is.
     */
    boolean isVSphereSupported(String apiVersion) {

        if (StringUtils.isBlank(apiVersion)) {
            return false;
        }

        for (String ver : supportedVCenterVersions) {
            if (apiVersion.startsWith(ver)) {
                return true;
            }
        }
        return false;
    }

    public boolean isVSphere4() {
        return vSphereVersion == VSphereVersion.VSPHERE_4;
    }

    public boolean isVSphere5() {
        return vSphereVersion == VSphereVersion.VSPHERE_5;
    }

    public boolean isVSphere6() {
        return vSphereVersion == VSphereVersion.VSPHERE_6;
    }

    /**
     * "[ds1] vm/a.vmdk" gives "ds1"; a path not in bracketed form gives null.
     */
    protected static String extractDatastoreName(String path) {
        Matcher matcher = datastorePathPattern.matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Returns a valid connection, logging in to the vCenter again if needed,
     * and marks it as being in use.
     */
    protected VcConnection useConnection() throws VirtualMachineManager.RefreshError {
        // Returns the pool's head connection with its use count raised, after at most one new
        // login. For example, an invalid head on the first round triggers login(true), and a valid
        // new head on the second round is accepted.
        VcConnection connection = null;
        // login and its storeConnectionForReuse run while this lock is held. Java locks are
        // reentrant, so the nested synchronized block in storeConnectionForReuse does not
        // deadlock.
        synchronized (connectionListLock) {
            int connectionAttempt = 2;

            boolean goodConnection = false;
            while (!goodConnection) {
                // Starting at 2, the counter allows one login: the second failed check finds it at
                // 0 and breaks.
                connectionAttempt--;
                if (CollectionUtils.isNotEmpty(connectionList)) {
                    connection = connectionList.getFirst();
                }
                // A connection also needs a VIM service, which isValid does not check.
                if (connection != null && connection.isValid() && connection.getServiceInstance().getServerConnection().getVimService() != null) {
                    goodConnection = true;
                    break;
                } else {
                    String message = "Connection with the vCenter is bad. So attempting to login to the vCenter again. VcConnection: "
                            + (connection != null ? connection.toString() : "null");
                    tLogger.warn(message);
                    if (connectionAttempt <= 0) {
                        break;
                    }
                    // Login errors propagate to the caller as RefreshError subtypes, without the
                    // retry loop finishing.
                    login(true);
                }
            }

            if (!goodConnection) {
                String message= "Failed to obtain a valid connection to talk to the vCenter, please try again.";
                tLogger.warn(message);
                throw new VirtualMachineManager.ConnectionError("Connection error: " + message, null);
            }

            String vInfo = connection != null ? connection.toString() : "null";

            assert(connection != null && connection.isValid()) : "The VcConnection should be valid. " + vInfo;
            // The increment happens under the list lock, so garbageCollectConnections cannot
            // remove this connection between selection and use.
            connection.useCount.incrementAndGet();
            tLogger.debug("VcConnection: useConnection returns " + connection.toString());
        }

        return connection;
    }

    /**
     * Accepts null so finally blocks can call it even when useConnection failed. The decrement is
     * atomic and takes no lock.
     */
    protected void closeConnection(VcConnection conn) {
        if(conn != null) {
            conn.useCount.decrementAndGet();
            tLogger.debug4("Finish using vCenter connection: " + conn.toString());
        }
    }

    /**
     * Skips validity checks and login. It needs a stored connection, because getFirst throws
     * NoSuchElementException on an empty list.
     */
    @VisibleForTesting
    protected VcConnection useConnectionWithoutLogin() {
        VcConnection connection = null;
        synchronized (connectionListLock) {
            connection = connectionList.getFirst();
            connection.useCount.incrementAndGet();
            tLogger.debug("VcConnection: useConnection returns " + connection.toString());
        }
        return connection;
    }

    /**
     * @return Snapshot of the current list of {@link VirtualMachine} objects stored
     *         in the cache, or {@code null} if the cache is not yet ready. This
     *         will contain only {@link VirtualMachine} objects that exist (and
     *         have a {@link ManagedEntity} counter-part).
     */
    public Collection<CachedVirtualMachineInfo> getCachedVirtualMachineInfoList(VcConnection connectionInUse) {
        // The caller owns connectionInUse and must bracket it with useConnection and
        // closeConnection; this method neither opens nor closes it.
        if (!isReady()) {
            return null;
        }

        // One vCenter lookup per cached VM; VMs that cannot be found or fail to load are silently
        // left out.
        Collection<VirtualMachine> vms = vmManager.allVirtualMachines();
        ArrayList<CachedVirtualMachineInfo> cachedVms = new ArrayList<>();

        for (VirtualMachine vm : vms) {
            CachedVirtualMachineInfo info = new CachedVirtualMachineInfo();
            info.vm = vm;
            try {
                com.vmware.vim25.mo.VirtualMachine moVm = connectionInUse.getVm(vm.uuid());
                if (moVm != null) {
                    info.vmManagedEntity = moVm;
                    cachedVms.add(info);
                }
            } catch (RuntimeFault fault) {
            } catch (RemoteException e) {
            }
        }
        return cachedVms;
    }

    /**
     * Returns the first inventory VM with this name; vCenter allows duplicate names, so other
     * matches are not seen.
     */
    public com.vmware.vim25.mo.VirtualMachine searchVmByName(ServiceInstance service, String vmName) throws Exception {
        Folder root = service.getRootFolder();
        InventoryNavigator navigator = new InventoryNavigator(root);

        com.vmware.vim25.mo.VirtualMachine vm = (com.vmware.vim25.mo.VirtualMachine) navigator.searchManagedEntity("VirtualMachine", vmName);
        if (vm != null) {
            return vm;
        } else {
            tLogger.debug("searchVmByName:cannot find vm, returning nothing");
            return null;
        }
    }

    /**
     * Returns the live list; a build replaces the field rather than editing the list.
     */
    public List<String> getCustomizationSpecNames() {
        return customizedSpecs;
    }

    /**
     * Applies one customization spec to the VMs in batches and waits for each batch. For example,
     * batch size 2 and 5 VMs run indices 0-1, 2-3 and 4. The result array is indexed like vmIds,
     * with null meaning success.
     */
    public Throwable[] cutomizeClones(String specName, String[] vmIds) throws Exception {
        tLogger.debug("cutomize with spec:" + specName + ", for vms:" + Util.printableString(vmIds, 16));
        VcConnection conn = useConnection();
        try {
            ServiceInstance service = conn.getServiceInstance();
            CustomizationSpecManager cm = service.getCustomizationSpecManager();

            // A spec name unknown to vCenter leaves item or spec null and fails the whole call.
            CustomizationSpecItem item = cm.getCustomizationSpec(specName);
            CustomizationSpec spec = item.getSpec();

            int batchSize = Constants.getAsInt("pelvemex.workflow.vm.customization.batch");

            Throwable[] errors = new Throwable[vmIds.length];

            int startIndex = 0;
            // With no VMs the batch size is 0; the loop runs once with no tasks, and the condition
            // then ends it.
            int batch = Math.min(batchSize, vmIds.length);
            int taskCount = 0;
            do {
                // reset task counter
                taskCount = 0;
                // taskCount also advances for VMs whose task could not be created, so tasks[k]
                // lines up with vmIds[startIndex + k] and the results can be mapped back by
                // offset.
                Task[] tasks = new Task[batch];
                tLogger.debug("startIndex: " + startIndex + " , batch: " + batch + ", vmIds.length: " + vmIds.length);
                for (int i = startIndex; i < batch + startIndex; i++) {
                    try {
                        try {
                            com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                            if (vm == null) {
                                errors[i] = new Exception("vm with uuid:" + vmIds[i] + " not found");
                                taskCount++;
                            } else {
                                Task task = vm.customizeVM_Task(spec);
                                tasks[taskCount] = task;
                                taskCount++;
                            }
                        } catch (Throwable tx) {
                            tLogger.debug("error creating customization task for uuid:" + vmIds[i] + ":" + Log.backtrace(tx));
                            errors[i] = tx;
                            taskCount++;
                        }
                    } catch (Throwable e) {
                        taskCount++;
                        throw e;
                    }
                }
                tLogger.debug("wating for tasks...");
                // Slots without a task stay null in res, so earlier errors for those VMs are not
                // overwritten.
                Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
                // Maps result k of this batch back to VM index startIndex + k.
                int errorCount = startIndex;
                for (int i = 0; i < batch; i++) {
                    if (Throwable.class.isInstance(res[i])) {
                        errors[errorCount] = (Throwable) res[i];
                    }
                    errorCount++;
                }

                // bump startIndex
                startIndex += batch;
                // The last batch shrinks to the remaining count, for example 5 - 4 = 1.
                batch = Math.min(batchSize, vmIds.length - startIndex);

            } while (startIndex <= vmIds.length - 1);

            return errors;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Polls every non-null task every three seconds until each has a result or the deadline
     * passes. Each slot ends with the task result, a fault or exception, or null for skipped or
     * result-less tasks. Because the sleep follows each round, the method returns up to three
     * seconds after the last task finishes.
     */
    Object[] waitTasks(Task[] tasks, long timeout) {
        Object[] res = new Object[tasks.length];
        // Only non-null tasks are counted; an array with none returns at once with all slots null.
        int waitCount = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null) {
                waitCount++;
            }
        }

        int count = 0;
        tLogger.debug("waiting task size:" + waitCount);
        // In case something unexpected happen where task never finishes,
        // timeout is used to exit the method.
        long deadline = System.currentTimeMillis() + timeout;
        // Successful tasks may have a null result, so success is also recorded here to keep such
        // tasks from being polled again.
        Set<Integer> okSet = new HashSet<Integer>();
        while (count < waitCount) {
            // On timeout, every unfinished task gets an Exception. The tasks are not cancelled in
            // vCenter.
            if (System.currentTimeMillis() > deadline) {
                tLogger.error("timeout waiting for all tasks to finish. Timeout: " + timeout);
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i] != null && (res[i] == null)) {
                        res[i] = new Exception("Timeout waiting for respond from vCenter. Timeout value is " + timeout);
                    }
                }
                break;
            }
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i] == null) {
                    continue;
                }
                // Each task is counted once: once its slot is set or it is marked ok, it is never
                // polled again.
                if (res[i] == null && !okSet.contains(i)) {
                    try {
                        Task task = tasks[i];
                        boolean gotConnectionError = false;
                        // Verify the task is still in a good connection.
                        if (tasks[i].getServerConnection() != null) {
                            tLogger.debug("getServerConnection() hashCode: " + task.getServerConnection().hashCode());
                            if (task.getServerConnection().getServiceInstance() != null) {
                                tLogger.debug("getServiceInstance() hashCode: " + task.getServerConnection().getServiceInstance().hashCode());
                                if (task.getServerConnection().getServiceInstance().getPropertyCollector() == null) {
                                    gotConnectionError = true;
                                    tLogger.debug("getPropertyCollector() is null");
                                }
                            } else {
                                gotConnectionError = true;
                                tLogger.debug("getServiceInstance() is null");
                            }
                        } else {
                            gotConnectionError = true;
                            tLogger.debug("serverConnection() is null");
                        }

                        // A task whose connection has lost its property collector is failed at
                        // once instead of being polled.
                        if (gotConnectionError) {
                            tLogger.info("Verified the task serviceConnection is bad. The operation will failed.");
                            res[i] = new Exception("Unexpected error, service connection is invalid.");
                            count++;
                        } else {
                            tLogger.debug("Retreiving task info for task: " + task.toString());
                            TaskInfo info = null;
                            // A failed fetch stores the RemoteException and counts the task; info
                            // stays null, so the state checks are skipped.
                            try {
                                info = task.getTaskInfo();
                            } catch (RemoteException e) {
                                tLogger.debug("error localized message:" + e.getLocalizedMessage() + ", message:" + e.getMessage() + ", error: "
                                        + e.toString());
                                res[i] = e;
                                count++;
                            }
                            // the info is still not there yet, continue
                            if (info != null) {
                                // Queued and running states set nothing, so the task is polled
                                // again next round.
                                TaskInfoState state = info.getState();
                                tLogger.debug("state for task " + i + ":" + state);
                                // A fault from vCenter is stored as is; an error without a fault
                                // is wrapped in an Exception with the error's text.
                                if (state == TaskInfoState.error) {
                                    MethodFault fault = info.getError().getFault();
                                    if (fault != null) {
                                        tLogger.debug("error localized message:" + fault.getLocalizedMessage() + ", message:" + fault.getMessage());
                                        res[i] = fault;
                                        count++;
                                    } else {
                                        res[i] = new Exception(info.getError().toString());
                                        count++;
                                    }
                                }
                                // The result, for example the MOR returned by a register task, is
                                // what importTasks casts later.
                                if (state == TaskInfoState.success) {
                                    res[i] = info.getResult();
                                    okSet.add(i);
                                    count++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        tLogger.debug("error getting task info for task " + i + ":" + Log.backtrace(e));
                        res[i] = e;
                        count++;
                    }
                }
            }

            // The sleep also runs after the last completion, before the loop condition is checked
            // again.
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return res;
    }

    /**
     * Walks the snapshot tree depth-first for names with SNAPSHOT_PREFIX and a digit suffix older
     * than the threshold. It stops as soon as the configured number is found. It returns null for
     * a null VM, no snapshots, or any error during the walk, which discards what was found so far.
     */
    private List<VirtualMachineSnapshot> searchUnusedSnapshots(com.vmware.vim25.mo.VirtualMachine vm) throws ParseException {
        if (vm == null) {
            tLogger.debug("Unable to search unused snapshots of the vm, the vm is null.");
            return null;
        } else {
            // Defaults: one snapshot per call and a threshold of 600,000 ms (ten minutes).
            int deleteUnusedSnapshotNum = Constants.getAsInt("pelvemex.vcentercache.deleteunusedsnapshot.num", 1);
            // 10 minutes
            long deleteUnusedSnapshotThreshold = Constants.getAsLong("pelvemex.vcentercache.deleteunusedsnapshot.threshold.ms", 10 * 60 * 1000);
            // These defaults only make the debug messages readable.
            String morVal = (vm.getMOR() == null ? "[NULL MOR]" : vm.getMOR().val);
            String vmName = (vm.getName() == null ? "[NULL VM Name]" : vm.getName());
            String vmDebugInfo = "{'mor': " + morVal + ", 'name': " + vmName + "}";

            // getSnapshot is read again below; a VM without snapshots returns null here rather
            // than an empty list.
            if (vm.getSnapshot() == null) {
                tLogger.debug("No unused snapshots found for the " + vmDebugInfo);
                return null;
            }

            List<VirtualMachineSnapshot> unusedSnapshots = new ArrayList<VirtualMachineSnapshot>();
            VirtualMachineSnapshotInfo info = vm.getSnapshot();
            if (info != null) {
                Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
                try {
                    VirtualMachineSnapshotTree[] trees = info.getRootSnapshotList();
                    if (trees != null) {
                        for (VirtualMachineSnapshotTree tree : trees) {
                            if (tree != null) {
                                stack.push(tree);
                            }
                        }
                    }
                } catch (Exception e) {
                    tLogger.debug("Failed to get a root snapshot list from the VM snapshot info, reason: " + Log.backtrace(e));
                    return null;
                }

                while (!stack.isEmpty()) {
                    VirtualMachineSnapshotTree tree = stack.pop();
                    try {
                        String unusedSnapshotName = tree.getName();
                        // The name is matched against pattern, the static prefix-plus-digits
                        // Pattern.
                        Matcher matcher = pattern.matcher(unusedSnapshotName);
                        if (matcher.matches()) {
                            // A suffix too long for a long throws, and the catch below makes the
                            // whole search return null.
                            long snapshotCreationTimeMs = Long.parseLong(StringUtils.substringAfter(unusedSnapshotName, "pelvemex-snapshot-"));
                            // For example, a suffix of 1,000,000 with the current time at
                            // 1,700,000 ms is 700,000 ms old, which exceeds 600,000, so the
                            // snapshot is collected.
                            if (System.currentTimeMillis() - snapshotCreationTimeMs > deleteUnusedSnapshotThreshold) {
                                tLogger.debug("Found unused snapshot " + unusedSnapshotName);
                                unusedSnapshots.add(new VirtualMachineSnapshot(vm.getServerConnection(), tree.getSnapshot()));
                            }

                            // stop once the configured number of unused snapshots is found
                            if (unusedSnapshots.size() == deleteUnusedSnapshotNum) {
                                return unusedSnapshots;
                            }
                        }

                        // Children are pushed onto the stack, so the walk is depth-first with the
                        // last child visited first.
                        VirtualMachineSnapshotTree[] childSnapshotList = tree.getChildSnapshotList();
                        if (childSnapshotList != null) {
                            for (VirtualMachineSnapshotTree snapshotTree : childSnapshotList) {
                                if (snapshotTree != null) {
                                    stack.push(snapshotTree);
                                }
                            }
                        }
                    } catch (Exception e) {
                        tLogger.debug("Failed to get a child snapshot list from the VM snapshot tree, reason: " + Log.backtrace(e));
                        return null;
                    }
                }
            }
            return unusedSnapshots;
        }
    }

	/**
	 * Returns the first snapshot with exactly this name in depth-first stack order, or null when
	 * the VM, its snapshot info or the name is absent. When names repeat, the last root and last
	 * child are visited first.
	 */
	private VirtualMachineSnapshot searchSnapshot(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName) {
		// Validate 'vm'.
		if (vm == null) {
			tLogger.debug("Unable to search for VM's snapshot, the VM is null.");
			return null;
		}

		// Collect VM's information.
		String morVal = vm.getMOR() != null ? vm.getMOR().val : "[NULL MOR]";
		String vmName = vm.getName() != null ? vm.getName() : "[NULL VM Name]";
		String vmDebugInfo = "{'mor': " + morVal + ", 'name': " + vmName + "}";

		VirtualMachineSnapshotInfo info = null;
		// The VM's snapshot property is fetched twice from vCenter, once here and once below.
		if (vm.getSnapshot() == null) {
			tLogger.debug("Snapshot '" + snapshotName + "' is null for VM " + vmDebugInfo);
			return null;
		}

		// If the VM snapshot is valid, search for a snapshot with the specified name.
		info = vm.getSnapshot();
		if (info != null) {
			// We have a non-null VirtualMachine snapshot information.
			Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
			try {
				// Iterate over all VM's snapshots, depth-first, and return one if matches.
				VirtualMachineSnapshotTree[] trees = info.getRootSnapshotList();
				if (trees != null) {
					for (VirtualMachineSnapshotTree tree : trees) {
						if (tree != null) {
							stack.push(tree);
						}
					}
				}
			} catch (Exception e) {
				tLogger.debug("Failed to get a root snapshot list from the VM snapshot info, reason: "
						+ Log.backtrace(e));
				return null;
			}

			ManagedObjectReference target = null;
			while (!stack.isEmpty()) {
				VirtualMachineSnapshotTree tree = stack.pop();
				try {
					// A null name would throw here, and the catch below turns that into null for
					// the whole search.
					if (tree.getName().equals(snapshotName)) {
						target = tree.getSnapshot();
						tLogger.debug("found snapshot " + snapshotName);
						return new VirtualMachineSnapshot(vm.getServerConnection(), target);
					}

					// Traverse all subtrees of this snapshot node.
					VirtualMachineSnapshotTree[] subtrees = tree.getChildSnapshotList();
					if (subtrees != null) {
						for (VirtualMachineSnapshotTree t : subtrees) {
							if (t != null) {
								stack.push(t);
							}
						}
					}
				} catch (Exception e) {
					tLogger.debug("Failed to get a child snapshot list from the VM snapshot tree, reason: "
							+ Log.backtrace(e));
					return null;
				}
			}
		}
		tLogger.debug("failed to find snapshot " + snapshotName);
		return null;
	}

	/**
	 * vmList holds MOR values, not UUIDs, and pairs index by index with snapshotList of snapshot
	 * names. A length mismatch throws before any connection is taken. Each VM's slot in the result
	 * is null on success.
	 */
	public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {

		if (vmList.length != snapshotList.length) {
			throw new IllegalArgumentException("vm list size != snapshot list size");
		}

		tLogger.debug("reverting " + vmList.length + " VMs");

		Throwable errors[] = new Throwable[vmList.length];
		Task[] tasks = new Task[vmList.length];

		// The connection is taken only after the argument check, and the finally releases it.
		VcConnection conn = useConnection();
		try {
			for (int i = 0; i < vmList.length; ++i) {
				try {
					// A MOR is built directly from the value; a value naming no VM fails later,
					// inside searchSnapshot or the task.
					ManagedObjectReference mor = new ManagedObjectReference();
					mor.setVal(vmList[i]);
					mor.setType(MorefType.VM.getTypeStr());

					com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(
							conn.getServiceInstance().getServerConnection(), mor);
					String sid = snapshotList[i];

					tLogger.debug("reverting to snapshot " + snapshotList[i] + " for vm:" + vm.getName()
							+ ", searching for snapshot");

					// Searched by snapshot name, so the name must be unique within the VM for the
					// right snapshot to be reverted.
					VirtualMachineSnapshot snapshot = searchSnapshot(vm, sid);

					if (snapshot == null) {
						tLogger.info("revertVMs:snapshot " + snapshotList[i] + " not found");
						errors[i] = new Exception("revertVMs:snapshot " + snapshotList[i] + " not found");
					} else {
						HostSystem host = null;
						tLogger.debug("creating revert task for snapshot " + snapshotList[i]);
						// A null host leaves host choice to vCenter, and Boolean.FALSE means the
						// revert does not suppress power-on.
						Task task = snapshot.revertToSnapshot_Task(host, Boolean.FALSE);
						tLogger.debug("revert task for snapshot " + snapshotList[i] + " created");
						tasks[i] = task;
					}
				} catch (Throwable tx) {
					tLogger.debug("creating revert task task failed:" + Log.backtrace(tx));
					errors[i] = tx;
				}
			}

			tLogger.debug("revertVMs:wating for tasks..." + conn.toString());

			// Task failures replace the slot's error; VMs whose snapshot was not found keep their
			// earlier error because their task slot is null.
			Object[] res = waitTasks(tasks, Constants.getVcenterRevertSnapshotTimeoutInMs());
			for (int i = 0; i < vmList.length; i++) {
				if (Throwable.class.isInstance(res[i])) {
					errors[i] = (Throwable) res[i];
				}
			}

			return errors;
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Type strings for MORs built by hand from a stored value; each matches a vSphere managed
	 * object type name.
	 */
	public enum MorefType {

		// @formatter:off
		
		DATACENTER("Datacenter"),
		DATASTORE("Datastore"),
		FOLDER("Folder"),
		HOST("HostSystem"),
		VM("VirtualMachine"),
		RSC_POOL("ResourcePool");
		
		// @formatter:on

		private String typeStr;

		private MorefType(String t) {
			this.typeStr = t;
		}

		public String getTypeStr() {
			return typeStr;
		}

		/**
		 * Builds a MOR from a type and value; for example HOST with "host-12" gives a HostSystem
		 * reference.
		 */
		public static ManagedObjectReference build(MorefType type, String value) {
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(type.getTypeStr());
			mor.set_value(value);
			return mor;
		}
	}

	/**
	 * Where a clone is registered: the datastore name, a folder, and either a host (for templates)
	 * or a resource pool (for VMs). getBaseVmInfo fills it from an existing VM, and the private
	 * constructor fills it from a CloneDestParam.
	 */
	public static class CloneDestination {
		private String storeName;
		private boolean template;

		private Folder folder;
		private ResourcePool pool;
		private HostSystem host;

		/**
		 * Used by getBaseVmInfo, which sets the fields directly.
		 */
		private CloneDestination() {
		}

		private CloneDestination(VcConnection vcc, VmwareNodeCacheManager nodeCacheManager, CloneDestParam param,
				boolean isTemplate) {
			storeName = param.getDatastoreName();
			template = isTemplate;

			// Templates take the given MOR value as a host. VMs resolve it through the node cache
			// to a resource pool: either directly, or from a host, cluster or compute resource
			// through its default pool.
			if (template) {
				if (!StringUtils.isBlank(param.getHostClusterMorefValue())) {
					ManagedObjectReference moref = MorefType.build(MorefType.HOST, param.getHostClusterMorefValue());
					host = new HostSystem(vcc.getServiceInstance().getServerConnection(), moref);
				}
			} else {
				if (!StringUtils.isBlank(param.getHostClusterMorefValue())) {
					VirtualNode targetNode = null;
					// An id missing from the node cache leaves the pool null.
					VirtualNode node = nodeCacheManager.findNodeById(param.getHostClusterMorefValue());
					if (node != null) {
						if (VirtualNode.Type.ResourcePool.equals(node.getType())) {
							targetNode = node;
						} else if (VirtualNode.Type.Host.equals(node.getType())
								|| VirtualNode.Type.ClusterComputeResource.equals(node.getType())
								|| VirtualNode.Type.ComputeResource.equals(node.getType())) {
							targetNode = ((VmwareNode) node).getDefaultResourcePool();
						}
						if (targetNode != null) {
							String targetMorVal = ((VmwareNode) targetNode).getMOR().getVal();
							ManagedObjectReference moref = MorefType.build(MorefType.RSC_POOL, targetMorVal);
							pool = new ResourcePool(vcc.getServiceInstance().getServerConnection(), moref);
						}
					}
				}
			}

			// The folder is optional; readBaseVmInformation derives one when it is blank.
			if (!StringUtils.isBlank(param.getFolderMorefValue())) {
				ManagedObjectReference moref = MorefType.build(MorefType.FOLDER, param.getFolderMorefValue());
				folder = new Folder(vcc.getServiceInstance().getServerConnection(), moref);
			}
		}

		public String getDatastoreName() {
			return storeName;
		}

		/**
		 * Each MOR getter returns null when that part of the destination was not set.
		 */
		public String getFolderMORVal() {
			if (folder != null) {
				return folder.getMOR().getVal();
			}

			return null;
		}

		public String getResourcePoolMORVal() {
			if (pool != null) {
				return pool.getMOR().getVal();
			}

			return null;
		}

		public String getHostSystemMORVal() {
			if (host != null) {
				return host.getMOR().getVal();
			}

			return null;
		}

		public boolean getIsTemplate() {
			return template;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("storeName=");
			builder.append(storeName);
			builder.append(", template=");
			builder.append(template);
			builder.append(", folder=");
			if (folder != null) {
				builder.append(folder.toString());
			} else {
				builder.append("null");
			}
			builder.append(", pool=");
			if (pool != null) {
				builder.append(pool.toString());
			} else {
				builder.append("null");
			}
			builder.append(", host=");
			if (host != null) {
				builder.append(host.toString());
			} else {
				builder.append("null");
			}

			return builder.toString();
		}
	}

	/**
	 * Holds per-clone arrays indexed like cloneNames. Its steps must run in order:
	 * readBaseVmInformation sets cloneDest, importTasks registers and waits, and markAsVms
	 * optionally converts templates.
	 */
	private class ImportTask {
		public String baseVmId;
		public String configFileName;
		public String[] cloneNames;
		public boolean isTemplate;
		public boolean retry;
		public String[] vmIds;
		public Throwable[] errors;

		private CloneDestination cloneDest;
		private CloneDestParam cloneDestParam;
		public VcConnection conn;
		public com.vmware.vim25.mo.VirtualMachine[] importedMachines;
		public Task[] tasks;

		public int numVirtualMachines() {
			return cloneNames.length;
		}

		private ImportTask(VcConnection conn, String baseVmId, String configFileName, String[] cloneNames,
				String[] vmIds, CloneDestParam destParam, boolean isTemplate, boolean retry) {
			this.conn = conn;
			this.baseVmId = baseVmId;
			this.configFileName = configFileName;
			this.cloneNames = cloneNames;
			this.vmIds = vmIds;
			this.cloneDestParam = destParam;
			this.isTemplate = isTemplate;
			this.retry = retry;
			// All three arrays are sized by cloneNames; importClones later writes vmIds by the
			// same index, so vmIds must be at least as long.
			this.errors = new Throwable[this.numVirtualMachines()];
			this.tasks = new Task[this.numVirtualMachines()];
			this.importedMachines = new com.vmware.vim25.mo.VirtualMachine[this.numVirtualMachines()];
		}

		/**
		 * Resolves the destination either from the explicit parameter or from the base VM, then
		 * fills in a folder when none was given. A destination inside a vApp is redirected to the
		 * vApp's folder and its owner's root pool. Each unresolved requirement throws
		 * PelvemexException.
		 */
		private void readBaseVmInformation() throws Exception {
			// With an explicit parameter, only one of host and pool is kept: the host for
			// templates and the pool otherwise.
			if (cloneDestParam != null) {
				cloneDest = new CloneDestination(this.conn, nodeCacheManager, cloneDestParam, isTemplate);

				// Clear out if there is a mismatch between host and pool field
				// depending on whether it is ESXi or vCenter cloning
				if (cloneDest.template) {
					cloneDest.pool = null; // If we are doing ESXi, a
											// resourcepool should not be set
				} else {
					cloneDest.host = null; // If we are doing vCenter, a host
											// system should not be set
				}
			} else {
				// getBaseVmInfo returns null on any lookup failure, which the null check below
				// turns into an exception.
				cloneDest = getBaseVmInfo(baseVmId);
			}

			if (cloneDest == null) {
				tLogger.warn(
						"Failed import clone VM to vCenter inventory due to missing clone destination information for "
								+ baseVmId);
				throw new PelvemexException(
						"Failed import clone VM to vCenter inventory due to missing clone destination information");
			}

			if (cloneDest.storeName == null) {
				tLogger.warn("Failed import clone VM to vCenter inventory due to missing storeName for " + baseVmId);
				throw new PelvemexException(" Failed import clone VM to vCenter inventory due to missing storeName");
			}

			// If the folder is missing try to figure it out some other way
			if (cloneDest.folder == null) {
				// look for a folder from parent pool first
				if (cloneDest.pool != null) {
					// Both lookups walk the node cache up to the datacenter and use its VM folder.
					cloneDest.folder = findGlobalVmFolder(this.conn, cloneDest.pool);
				}

				// if there was no folder found on a pool look to host system
				// next
				if (cloneDest.folder == null && cloneDest.host != null) {
					cloneDest.folder = findGlobalVmFolder(this.conn, cloneDest.host);
				}
				tLogger.debug("Find global folder: "
						+ ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));

			}

			// Only a pool read from vCenter, as in getBaseVmInfo, can be a VirtualApp; pools built
			// from MOR values in CloneDestination are plain ResourcePool objects.
			if (cloneDest.pool instanceof VirtualApp) {
				VirtualApp vApp = (VirtualApp) cloneDest.pool;
				tLogger.info("Detected a VirtualApp: " + vApp.toString() + ", for VM: " + baseVmId);
				cloneDest.folder = vApp.getParentFolder();
				tLogger.debug("Find folder for VirtualApp: "
						+ ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));

				ComputeResource cluster = vApp.getOwner();
				if (cluster != null) {
					cloneDest.pool = cluster.getResourcePool();
				}
			}

			// if there is still no folder found after looking at pool and host
			// throw exception as this will be required parameter for other vm
			// calls
			if (cloneDest.folder == null) {
				tLogger.warn("Failed clone due to failure to determine the target folder for " + baseVmId
						+ ", cloneDest: " + cloneDest.toString());
				throw new PelvemexException("Failed clone due to failure to determine target folder for " + baseVmId);
			}

			tLogger.debug("Folder: " + ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));
			tLogger.debug("Resource pool: " + ((cloneDest.pool != null) ? cloneDest.pool.toString() : "n/a"));
		}

		// This is tricky, we need to import the virtual machines at
		// the proper datastore, typically <subdirectory>/<configFile>
		private String configFilePath(int index) {
			// The clone name is first normalized against the datastore's mount subdirectory, then
			// wrapped as "[store] <name>/<configFileName>". For example store "ds1" and config
			// "c1.vmx" give "[ds1] " followed by the normalized name and "/c1.vmx".
			String dsStoreName = getDatastorePath(cloneDest.storeName);
			String cloneName = cloneNames[index];
			cloneName = FileUtil.normalizeFileForSubmount(cloneName, dsStoreName);

			return "[" + cloneDest.storeName + "] " + cloneName + "/" + configFileName;
		}

		/**
		 * Mount directory of the appliance datastore with this name, with the leading prefix
		 * stripped; an empty string when the datastore is not found or has no mount directory.
		 */
		protected String getDatastorePath(String dsName) {
			String path = "";
			Collection<DatastoreCacheObj> datastores = getAllDatastores();
			if (datastores != null) {
				for (Iterator<DatastoreCacheObj> iterator = datastores.iterator(); iterator.hasNext();) {
					DatastoreCacheObj datastore = iterator.next();
					if (datastore.isOnAppliance() && datastore.getName().equals(dsName)) {
						path = datastore.getMountDirectory();
						if (path == null) {
							path = "";
						} else {
							// Strip the /pelvemex prefix from the mount directory.
							path = Util.stripPelvemexFromSubdirPath(path);
						}
						break;
					}
				}
			}

			tLogger.debug("getDatastorePath returns path: " + path);

			return path;
		}

		/**
		 * Starts one register task for clone index. A blank VM name or a RemoteException records
		 * an error for that index instead, and the slot's task stays null.
		 */
		private void createImportTask(int index) {
			try {
				String path = configFilePath(index);

				// Check clone destination parameters.
				String poolName = "n/a";
				String hostName = "n/a";
				String folderName = "n/a";
				if (cloneDest.pool != null) {
					poolName = cloneDest.pool.toString();
				}
				if (cloneDest.host != null) {
					hostName = cloneDest.host.toString();
				}
				if (cloneDest.folder != null) {
					folderName = cloneDest.folder.toString();
				}

				// Log VM information.
				Log.log(Log.Message.VSPHERE_REGISTER_VM_TASK, new Object[] { path, cloneNames[index],
						cloneDest.template, poolName, hostName, folderName });

				// Schedule an import task.
				String vmName = SnapshotUtils.getCloneNameWithoutDirectory(cloneNames[index]);
				// The VM name is the clone name without its directory part; a blank result cannot
				// be registered.
				if (StringUtils.isBlank(vmName)) {
					Throwable tx = new RuntimeException("VM name is invalid");
					Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, new Object[] { cloneNames[index], tx.toString() });
					errors[index] = tx;
				} else {
					// registerVM_Task registers the existing configuration file as a template or
					// VM in the target folder, placing it with the pool or host.
					tasks[index] = cloneDest.folder.registerVM_Task(path, vmName, cloneDest.template, cloneDest.pool,
							cloneDest.host);
				}
			} catch (RemoteException tx) {
				Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, new Object[] { cloneNames[index], tx.toString() });
				errors[index] = tx;
			}
		}

		/**
		 * Creates every register task, waits for all of them with the import timeout, then turns
		 * each result into an imported VM or an error.
		 */
		private void importTasks(VcConnection conn) {
			for (int i = 0; i < this.numVirtualMachines(); i++) {
				createImportTask(i);
			}

			// Slots whose task was never created come back null from waitTasks.
			Object[] res = waitTasks(tasks, Constants.getVcenterImportVmTimeoutInMs());

			for (int i = 0; i < this.numVirtualMachines(); i++) {
				tLogger.debug("Waiting for import tasks..." + conn.toString() + ", this: " + this);

				// no error, or a retry
				if (errors[i] == null || retry) {
					// During a retry, AlreadyExists means an earlier attempt already registered
					// the VM, so the existing VM is looked up by its datastore path instead of
					// failing.
					if (retry && AlreadyExists.class.isInstance(res[i])) {
						// When retrying the register op, if exception AlreadyExists is
						// thrown, we look up the existing VM instead of registering.
						try {
							String path = configFilePath(i);
							importedMachines[i] = conn.getVmByDatastorePath(cloneDest.folder, path);
						} catch (Exception ex) {
							errors[i] = ex;
							Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
									new Object[] { cloneNames[i], errors[i].toString() });
						}
					} else if (Throwable.class.isInstance(res[i])) {
						// A fault from vCenter becomes this clone's error.
						errors[i] = (Throwable) res[i];
						Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
								new Object[] { cloneNames[i], errors[i].toString() });
					} else {
						// A successful register task returns the new VM's MOR, which is wrapped on
						// this connection.
						ManagedObjectReference mor = (ManagedObjectReference) res[i];
						importedMachines[i] = new com.vmware.vim25.mo.VirtualMachine(
								conn.getServiceInstance().getServerConnection(), mor);
						if (importedMachines[i] != null) {
							// Reading the config checks that the registered VM can be read back; a
							// null config counts as a failure.
							VirtualMachineConfigInfo configInfo = importedMachines[i].getConfig();
							if (configInfo != null) {
								Log.log(Log.Message.VSPHERE_REGISTER_VM_SUCCESS,
										new Object[] { cloneNames[i], mor.getVal(), configInfo.getInstanceUuid() });
							} else {
								errors[i] = new RuntimeException(
										"Cannot access configuration for virtual machine  " + mor);
								Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
										new Object[] { cloneNames[i], errors[i].toString() });
							}

						} else {
							errors[i] = new RuntimeException("Cannot access virtual machine " + mor);
							Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
									new Object[] { cloneNames[i], errors[i].toString() });
						}
					}
				}
			}
		}

		/**
		 * Converts each imported template into a VM, using the root resource pool of the host's
		 * parent compute resource. If no pool can be found, every import fails with an
		 * IllegalArgumentException.
		 */
		private void markAsVms() {
			ResourcePool localPool = null;
			String poolName = "n/a";

			// The pool is looked up once and shared by all clones.
			if (importedMachines.length > 0) {
				if (cloneDest.host != null) {
					ManagedEntity parentEntity = cloneDest.host.getParent();
					if (parentEntity instanceof ComputeResource) {
						localPool = ((ComputeResource) parentEntity).getResourcePool();
					}
				} else {
					tLogger.warn("HostSystem object is null.");
				}

				if (localPool != null) {
					poolName = localPool.getName();
				}

			}

			for (int i = 0; i < importedMachines.length; ++i) {
				if (importedMachines[i] != null) {
					try {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP,
								new Object[] { cloneDest.template, poolName, cloneNames[i] });

						if (localPool == null) {
							throw new IllegalArgumentException("resource pool is null.");
						}

						importedMachines[i].markAsVirtualMachine(localPool, null);
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_SUCCESS,
								new Object[] { cloneDest.template, poolName, cloneNames[i] });

					} catch (NotSupported ex) {
						// During a retry, NotSupported is read as "already a VM" and is not
						// recorded as an error.
						if (retry) {
							// In the case of a retry, NotSupported means
							// the VM is already a virtual machine.
							tLogger.debug(
									"Mark VM as virtual machine op returns NotSupported code. Assume the VM is already a virtuam machine, just continue.");
						} else {
							Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
									new Object[] { importedMachines[i], ex.toString() });
							errors[i] = ex;
						}
					} catch (IllegalArgumentException ex) {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
								new Object[] { importedMachines[i], ex.toString() });
						errors[i] = ex;
					} catch (RemoteException ex) {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
								new Object[] { importedMachines[i], ex.toString() });
						errors[i] = ex;
					}
				}

			}
		}

		public Throwable[] getErrors() {
			return errors;
		}

		public com.vmware.vim25.mo.VirtualMachine[] getImportedMachines() {
			return importedMachines;
		}
	}

    /**
     * A free slot chosen on a SCSI controller: the controller device, the next key recorded for
     * its tracker, and the unit number the new disk takes.
     */
    class DiskControllerInfo {
        VirtualDevice controller;
        int nextKey;
        int nextUnitNumber;

        public DiskControllerInfo(VirtualDevice controller, int nextKey, int nextUnitNumber) {
            this.controller = controller;
            this.nextKey = nextKey;
            this.nextUnitNumber = nextUnitNumber;
        }

        public VirtualDevice getController() {
            return controller;
        }

        public int getNextUnitNumber() {
            return nextUnitNumber;
        }

        public int getNextKey() {
            return nextKey;
        }

        /**
         * Serialized to JSON with Gson for debug logging.
         */
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Reconfigures every imported VM with one spec type, waits for the tasks, and collects per-VM
     * ids, MORs and errors. The result arrays are indexed like cloneNames.
     */
    private class ReconfigureVmTask {
        ReconfigTaskType type;
        VcConnection conn;
        Task[] tasks;
        String[] resultIds;
        String[] resultMors;
        Throwable[] errors;

        String[] cloneNames;
        com.vmware.vim25.mo.VirtualMachine[] importedMachines;
        List<String> vmdkFiles = new ArrayList<String>();

        public ReconfigureVmTask(ReconfigTaskType type, VcConnection conn, String[] cloneNames,
            com.vmware.vim25.mo.VirtualMachine[] importedMachines, Throwable[] errors) {
            // Delegates with an empty disk list; only the UUID reset uses this constructor.
            this(type, conn, cloneNames, importedMachines, new ArrayList<String>(), errors);
        }

        public ReconfigureVmTask(ReconfigTaskType type, VcConnection conn, String[] cloneNames,
            com.vmware.vim25.mo.VirtualMachine[] importedMachines, List<String> vmdkFiles, Throwable[] errors) {
            this.type = type;
            this.conn = conn;
            this.cloneNames = cloneNames;
            this.importedMachines = importedMachines;
            this.resultIds = new String[cloneNames.length];
            this.resultMors = new String[cloneNames.length];
            // This assignment is replaced two lines down by a copy, so errors recorded here never
            // change the caller's array.
            this.errors = errors;
            this.tasks = new Task[cloneNames.length];
            this.vmdkFiles = vmdkFiles;
            this.errors = new Throwable[errors.length];
            System.arraycopy(errors, 0, this.errors, 0, errors.length);
            assert (this.vmdkFiles != null) : "vmdkFiles is invalid.";
            assert (this.importedMachines != null) : "importedMachines is invalid.";
        }

        private int numVirtualMachines() {
            return cloneNames.length;
        }

        /**
         * resultIds and resultMors are filled only by the UUID reset; other types leave them null.
         */
        public CloneResult getResult() {
            return new CloneResult(resultIds, resultMors, errors);
        }

        // Reconfig the cloned machine to let the host generates it's own UUID
        private VirtualMachineConfigSpec createResetUuidConfigSpec(int index) {
            // The extra-config option uuid.action=create and an empty instance UUID ask vCenter to
            // give the clone new identifiers.
            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();

            // 1. Put the option
            OptionValue option = new OptionValue();
            OptionValue[] extraConfigs = { option };
            option.setKey("uuid.action");
            option.setValue("create");
            spec.setExtraConfig(extraConfigs);

            // 2. Reset instanceUUID
            spec.setInstanceUuid("");

            return spec;
        }

        /**
         * VMs that were not imported get a null task, which waitTasks skips, and keep whatever
         * error they already have.
         */
        private void createUuidResetReconfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    VirtualMachineConfigSpec spec = createResetUuidConfigSpec(i);
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_TASK, "biosUuid", spec.getUuid(), "instanceUuid",
                        spec.getInstanceUuid(), cloneNames[i]);
                    tasks[i] = importedMachines[i].reconfigVM_Task(spec);
                } catch (RemoteException tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                tasks[i] = null;
            }
        }

        /**
         * A RemoteException while building the spec, such as too few free slots, becomes this VM's
         * error and no task is started.
         */
        private void createAddDiskConfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    tasks[i] = importedMachines[i].reconfigVM_Task(createAddDiskConfigSpec(i));
                } catch (RemoteException tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                tasks[i] = null;
            }
        }

        /**
         * Builds one add-disk device change per vmdk file, each on the next free SCSI slot. The VM
         * must live on exactly one datastore that is in the cache. For example, controller slots
         * at units 0 and 1 give 13 free slots, and the first new disk goes to unit 2.
         */
        private VirtualMachineConfigSpec createAddDiskConfigSpec(int index) throws RemoteException {
            assert (CollectionUtils.isNotEmpty(vmdkFiles)) : "vmdkFiles is invalid.";

            tLogger.debug("vmdkFiles: " + vmdkFiles);

            com.vmware.vim25.mo.VirtualMachine vm = importedMachines[index];
            assert (vm != null) : "vm is invalid";
            tLogger.debug("vm: " + vm.getName() + ", " + vm.getMOR());

            // Any failure reading the datastores is logged and treated like a missing list.
            Datastore[] datastores = null;
            try {
                datastores = vm.getDatastores();
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            // Operation only support VM on a single datastore.
            if (datastores == null || datastores.length != 1) {
                // A single datastore is required because every new disk is placed on that
                // datastore.
                throw new RemoteException("Operation does not support VM on multiple datastores.");
            }
            Datastore datastore = datastores[0];
            tLogger.debug("datastore: " + datastore);

            String relativeMountDir = null;
            // The cached mount directory is used to normalize each vmdk path for the submount.
            DatastoreCacheObj dsCacheObj = getDatastoreToCacheObjMapValue(datastore.getMOR().getVal());
            if (dsCacheObj != null) {
                relativeMountDir = dsCacheObj.getRelativeMountDirectory();
            } else {
                throw new RemoteException("Internal error: Operation find to find datastore object in cache.");
            }
            tLogger.debug("relativeMountDir: " + relativeMountDir);

            Map<Integer, DiskControllerUsageTracker> scsiControllerMap = buildAvailableControllerMap(vm);
            // Capacity is checked for all disks up front, so the spec is either complete or not
            // built at all.
            if (totalFreeSlots(scsiControllerMap) < vmdkFiles.size()) {
                throw new RemoteException("Existing disk controller(s) does not have sufficient free slot to add the "
                    + "number of new disks(" + vmdkFiles.size() + ").");
            }

            List<VirtualDeviceConfigSpec> deviceChangeSpecs = new ArrayList<VirtualDeviceConfigSpec>();
            for (String vmdkFile : vmdkFiles) {
                tLogger.debug("vmdk: " + vmdkFile);
                // The backing path below is "[<datastore name>] " plus this normalized path.
                String normalizedVmdkFile = FileUtil.normalizeFileForSubmount(vmdkFile, relativeMountDir);
                tLogger.debug("normalizedVmdkFile: " + normalizedVmdkFile);

                // Get the next available disk controller info.
                DiskControllerInfo controllerInfo = getNextAvailableDiskControllerInfo(scsiControllerMap);
                // A null means every controller is full even though the capacity check passed; the
                // whole spec then fails.
                if (controllerInfo == null) {
                    throw new RemoteException("Failed to find slot to add the new disks(" + vmdkFiles.size() + ")");
                }
                tLogger.debug(controllerInfo);

                // The new disk is attached by the controller's own key; the tracker's next key is
                // only used to count slots.
                int diskControllerKey = controllerInfo.getController().getKey();
                int diskUnitNumber = controllerInfo.getNextUnitNumber();

                VirtualDeviceConfigSpec deviceChangeSpec = new VirtualDeviceConfigSpec();
                deviceChangeSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

                Description description = new Description();
                description.setLabel("Disk added by Pelvemex.");
                description.setSummary("Disk added by Pelvemex via SyncVM File-Level Restore.");

                VirtualDiskFlatVer2BackingInfo fileBackingInfo = new VirtualDiskFlatVer2BackingInfo();
                fileBackingInfo.setDatastore(datastore.getMOR());
                String destFile = "[" + datastore.getName() + "] " + normalizedVmdkFile;
                tLogger.debug("destFile: " + destFile);
                fileBackingInfo.setFileName(destFile);
                // Independent non-persistent disks are not included in VM snapshots, and their
                // changes are discarded at power off.
                fileBackingInfo.setDiskMode("independent_nonpersistent");

                com.vmware.vim25.VirtualDisk vdisk = new com.vmware.vim25.VirtualDisk();
                vdisk.setDeviceInfo(description);
                vdisk.setBacking(fileBackingInfo);
                vdisk.setKey(-1);
                vdisk.setControllerKey(diskControllerKey);
                vdisk.setUnitNumber(diskUnitNumber);
                tLogger.debug("Key: " + vdisk.getKey() + ", controllerKey: " + vdisk.getControllerKey()
                    + ", unitNumber: " + vdisk.getUnitNumber());

                VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
                connectInfo.setAllowGuestControl(true);
                connectInfo.setConnected(true);
                connectInfo.setStartConnected(true);

                vdisk.setConnectable(connectInfo);
                deviceChangeSpec.setDevice(vdisk);
                deviceChangeSpecs.add(deviceChangeSpec);

                // Update the controller info.
                updateAvailableDiskControllerInfo(scsiControllerMap, controllerInfo);
            }

            // All devices go into one reconfigure, so they are added in a single task.
            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.setDeviceChange(deviceChangeSpecs.toArray(new VirtualDeviceConfigSpec[deviceChangeSpecs.size()]));
            return spec;
        }

        /**
         * Catches Throwable so that a missing disk, SyncVmFileLevelRestoreFileNotFound, becomes
         * this VM's error rather than ending the whole loop.
         */
        private void createDeleteDiskConfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    tasks[i] = importedMachines[i].reconfigVM_Task(createDeleteDiskConfigSpec(i));
                } catch (Throwable tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                tasks[i] = null;
            }
        }

        /**
         * Builds one remove-and-destroy change per vmdk and records the deletion time in the same
         * spec. A single vmdk that cannot be found fails the whole spec, so no disk is removed.
         */
        private VirtualMachineConfigSpec createDeleteDiskConfigSpec(int index) throws RemoteException,
            SyncVmFileLevelRestoreFileNotFound {
            assert (CollectionUtils.isNotEmpty(vmdkFiles)) : "vmdkFiles is invalid.";

            tLogger.debug("vmdkFiles: " + vmdkFiles);

            com.vmware.vim25.mo.VirtualMachine vm = importedMachines[index];
            assert (vm != null) : "vm is invalid";
            tLogger.debug("vm: " + vm.getName() + ", " + vm.getMOR());

            List<VirtualDeviceConfigSpec> deviceChangeSpecs = new ArrayList<VirtualDeviceConfigSpec>();
            for (String vmdkFile : vmdkFiles) {
                tLogger.debug("deleting vmdk: " + vmdkFile);
                // Matched by file name alone, so "[ds] a/x.vmdk" finds the first flat disk named
                // x.vmdk in any directory.
                VirtualDevice vdisk = findVirtualDiskDevice(vm, vmdkFile);
                if (vdisk == null) {
                    throw new SyncVmFileLevelRestoreFileNotFound("Failed to find virtual disk for '"
                        + vmdkFile + "'");
                }

                VirtualDeviceConfigSpec deviceChangeSpec = new VirtualDeviceConfigSpec();

                deviceChangeSpec.setDevice(vdisk);
                deviceChangeSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
                // destroy also deletes the disk files, not just the device.
                deviceChangeSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
                deviceChangeSpecs.add(deviceChangeSpec);
            }

            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.setDeviceChange(deviceChangeSpecs.toArray(new VirtualDeviceConfigSpec[deviceChangeSpecs.size()]));

            // Records the deletion time on the VM under PELVEMEX_DELETE_FLR_DISK_KEY, in the same
            // reconfigure as the disk removal.
            String valueString = getDateString(Calendar.getInstance().getTime());
            // Timestamp format is yyyy-MM-dd HH:mm:ss from getDateString.
            OptionValue option = new OptionValue();
            OptionValue[] extraConfigs = { option };
            option.setKey(PELVEMEX_DELETE_FLR_DISK_KEY);
            option.setValue(valueString);
            spec.setExtraConfig(extraConfigs);

            return spec;
        }

        /**
         * Creates one task per VM for the chosen type, waits with the reconfigure timeout, then
         * records failures. For a UUID reset it also records each VM's new instance UUID and MOR.
         */
        private void reconfigureTasks() {
            // Create the right reconfigure task for each of the
            // machines
            for (int i = 0; i < numVirtualMachines(); i++) {
                // The enum has only three values, so the IllegalArgumentException branch is only
                // reached if a value is added without a matching case here.
                if (ReconfigTaskType.RESET_UUIDS == type) {
                    createUuidResetReconfigTask(i);
                } else if (ReconfigTaskType.ADD_DISKS == type) {
                    createAddDiskConfigTask(i);
                } else if (ReconfigTaskType.DELETE_DISKS == type) {
                    createDeleteDiskConfigTask(i);
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + type);
                }
            }

            // Wait for the task
            Object[] res = waitTasks(tasks, Constants.getVcenterReconfigureVmTimeoutInMs());

            String uuid;
            for (int i = 0; i < numVirtualMachines(); i++) {
                tLogger.debug("Waiting for reconfigure tasks..." + conn.toString() + ", " + "this: " + this);
                // VMs that already failed, before or during task creation, keep that first error.
                if (errors[i] == null) {

                    if (Throwable.class.isInstance(res[i])) {
                        errors[i] = (Throwable) res[i];
                        Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], errors[i].toString());
                    } else if (ReconfigTaskType.RESET_UUIDS == type) {
                        // The new UUID may not be visible right after the task, so the config is
                        // checked up to five times with 2-second waits, at most about 10 seconds.
                        VirtualMachineConfigInfo config = importedMachines[i].getConfig();
                        uuid = null;
                        // If the vcenter returns an invalid vm uuid wait for few seconds to see if it was a
                        // transient issue
                        for (int retry = 0; retry < 5; retry++) {
                            // A valid instance UUID records the id and MOR and ends the checks.
                            if (config != null && Util.isValidUUID((uuid = config.getInstanceUuid()))) {
                                resultIds[i] = uuid;
                                resultMors[i] = importedMachines[i].getMOR().getVal();
                                Log.log(Log.Message.VSPHERE_RECONFIG_VM_SUCCESS, cloneNames[i], uuid, importedMachines[i]
                                    .getMOR().getVal());
                                break;
                            }
                            tLogger.debug("VM '" + cloneNames[i] + "' MOR " + importedMachines[i].getMOR().getVal()
                                + " has invalid UUID '" + uuid + "', waiting 2 seconds.");
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                // Interruption only shortens the wait before the next check.
                            }
                            config = importedMachines[i].getConfig();
                        }

                        // After five failed checks the VM gets an error even though its
                        // reconfigure task succeeded.
                        if (!Util.isValidUUID(uuid)) {
                            errors[i] = new Exception("vcenter returned invalid instanceUUID:[" + uuid + "] for MOR "
                                + importedMachines[i].getMOR().getVal());
                            Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], errors[i].toString());
                        }
                    }
                }
            }
        }
    }

    // Imports clones of a base VM and registers them, returning their UUIDs and MORs.
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds,
        CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        // Registers each clone's configuration file as a VM or template, converts templates unless
        // forSyncVm is set, and reports each clone's instance UUID and MOR. vmIds is filled in
        // place and returned inside the CloneResult along with per-clone errors.
        tLogger.debug("importing " + cloneNames.length + " clones from base VM:" + baseVmId + ", config:"
            + configFileName + ", names:" + Util.printableString(cloneNames, 16));

        // The timer is stopped in the inner finally, so it covers only the vCenter steps, not the
        // result processing.
        importCloneTimer.start();
        VcConnection conn = useConnection();
        ImportTask task = new ImportTask(conn, baseVmId, configFileName, cloneNames, vmIds, destParam, isTemplate,
            retry);
        try {
            try {
                // Destination errors throw out of importClones; the connection is still released
                // by the outer finally.
                task.readBaseVmInformation();

                task.importTasks(conn);

                // Convert templates to VMs, unless this is for SyncVM.
                if (!forSyncVm && task.cloneDest.template) {
                    // SyncVM clones keep their template state; other template imports are
                    // converted to VMs.
                    task.markAsVms();
                }
            } finally {
                importCloneTimer.stop();
                tLogger.debug(importCloneTimer.toString());
            }

            CloneResult result = null;
            tLogger.debug("processing import result");
            // These arrays are the task's own, so the errors set below become part of the returned
            // result.
            Throwable[] errors = task.getErrors();
            com.vmware.vim25.mo.VirtualMachine[] vms = task.getImportedMachines();
            String[] vmMors = new String[vms.length];
            int index = 0;
            // Record the UUID and MOR of each registered VM, or an error for those that failed.
            for (com.vmware.vim25.mo.VirtualMachine vm : vms) {
                if (vm != null) {
                    // The UUID may be invalid right after registering, so up to five checks are
                    // made 2 seconds apart.
                    String uuid = vm.getConfig().getInstanceUuid();
                    for (int uuidRetry = 0; uuidRetry < 5; uuidRetry++) {
                        if (Util.isValidUUID(uuid)) {
                            vmIds[index] = uuid;
                            vmMors[index] = vm.getMOR().getVal();
                            break;
                        }
                        tLogger.debug("VM '" + cloneNames[index] + "' MOR " + vm.getMOR().getVal()
                            + " has invalid UUID '" + uuid + "', waiting 2 seconds.");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // Interruption only shortens the wait before the next check.
                        }
                        uuid = vm.getConfig().getInstanceUuid();
                    }
                    if (!Util.isValidUUID(uuid)) {
                        errors[index] = new Exception("vcenter returned invalid instanceUUID:[" + uuid + "] for MOR "
                            + vmMors[index]);
                        Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, cloneNames[index], errors[index].toString());
                    } else {
                        tLogger.debug("VM: '" + cloneNames[index] + "' MOR: " + vm.getMOR().getVal());
                    }
                } else {
                    // A VM that was not imported keeps its own error, or gets a generic one if it
                    // had none.
                    if (errors[index] == null) {
                        errors[index] = new Exception("vcenter returned null vm object");
                    }
                    Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, cloneNames[index], errors[index].toString());
                }
                index++;
            }
            tLogger.debug("vmIds: " + Arrays.toString(vmIds) + ", vmMors: " + Arrays.toString(vmMors));
            result = new CloneResult(vmIds, vmMors, errors);
            return result;

        } finally {
            closeConnection(conn);
        }
    }

    // Resets the UUIDs of a given set of clones.
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        // Resets the UUIDs of the given clones. Each vmIds entry is first treated as an instance
        // UUID and, failing that, used as a MOR value. Blank entries get no task and no error, and
        // their result slots stay null.
        tLogger.debug("Reconfigure clone " + cloneNames.length + ", names: " + Util.printableString(cloneNames, 16));

        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[cloneNames.length];
        Throwable[] errors = new Throwable[cloneNames.length];
        VcConnection conn = useConnection();
        try {
            // Loops over vmIds while the arrays are sized by cloneNames, so the two arrays must
            // have the same length.
            for (int i = 0; i < vmIds.length; i++) {
                if (!StringUtils.isBlank(vmIds[i])) {
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    // When the UUID search finds nothing, the value is assumed to be a MOR value,
                    // as deleteSnapshots does.
                    if (vm == null) {
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(),
                            mor);
                    }
                    importedMachines[i] = vm;
                }
            }

            // The UUID reset returns new ids and MORs in the result; errors starts empty.
            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(ReconfigTaskType.RESET_UUIDS, conn, cloneNames,
                importedMachines, errors);
            try {
                reconfigureCloneTimer.start();
                configureVmTask.reconfigureTasks();
                return configureVmTask.getResult();
            } finally {
                reconfigureCloneTimer.stop();
                tLogger.debug(reconfigureCloneTimer.toString());
            }
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Creates one snapshot per VM in the list, named after the given signature. Also
     * sets a timestamp in the extra configuration data of the vm. Idempotent API --
     * no new snapshot is taken in case the snapshot has already been created for a given VM.
     *
     * @param vmIds
     * @param snapshotIds [Out] This call will set the snapshotIds for the created snapshots.
     *                          The entry is set to {@code null} if the snapshot task failed.
     * @param signature
     * @return return array of {@link Throwable}-s, 1-1 correspondence with vmIds -- a null value
     * indicates success.
     */
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
    	// Runs two task rounds: snapshot creation, then a reconfigure that stamps one shared
    	// timestamp under PELVEMEX_SNAPSHOT_KEY. A VM whose stamp fails has its snapshot deleted
    	// again. Templates get neither a task nor an error.
    	tLogger.debug("creating snapshots for vm:" + Util.printableString(vmIds, 16));

    	snapshotCreateTimer.start();
        // Indexed like vmIds; a VM that was not found gets an error and no task.
        Throwable[] errors = new Throwable[vmIds.length];
        Task[] tasks = new Task[vmIds.length];
        VcConnection conn = useConnection();
        try {
	        com.vmware.vim25.mo.VirtualMachine [] vmArray = new com.vmware.vim25.mo.VirtualMachine [vmIds.length];
	        for (int i = 0; i < vmIds.length; i++) {
	            try {
	            	com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
	                if (vm == null) {
	                	tLogger.debug("createSnapshots: vm for " + vmIds[i] + " not found");
	                    errors[i] = new Exception("createSnapshots: vm for " + vmIds[i] + " not found");
	                    continue;
	                }
	                if (isTemplate(vm)) {
	                    tLogger.debug("VM is a template, skip taking VM-consistent snapshot " + vm.getName());
	                    continue;
	                }
	                vmArray[i] = vm;
	                CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.delayOrCrash");
	                CrashpointManagerImpl.getInstance().exceptionPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.throwException");

	                // Names are collected from the whole snapshot tree, not only the roots.
	                Set<String> existingSnapshotNameSet = new HashSet<String>();

                    VirtualMachineSnapshotInfo info = vm.getSnapshot();

	                if(info != null){
                        Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
                        VirtualMachineSnapshotTree [] trees = info.getRootSnapshotList();

                        if(trees != null){
                            for(VirtualMachineSnapshotTree tree : trees){
                                if(tree != null){
                                    stack.push(tree);
                                }
                            }
                        }

                        while(!stack.isEmpty()){
                            VirtualMachineSnapshotTree tree = stack.pop();
                            existingSnapshotNameSet.add(tree.getName());
                            VirtualMachineSnapshotTree [] subtrees = tree.getChildSnapshotList();

                            if(subtrees != null){
                                for(VirtualMachineSnapshotTree t : subtrees){
                                    if(t != null){
                                        stack.push(t);
                                    }
                                }
                            }
                        }
                    }

                    Log.log(Log.Message.WF_VMWARE_SNAPSHOT_LIST, new Object[]{vm.getName(), existingSnapshotNameSet.toString()});

	                // The name uses the same prefix as SNAPSHOT_PREFIX; a signature of digits only
	                // makes the snapshot a later candidate for deleteUnusedSnapshots.
	                String newSnapshotName = "pelvemex-snapshot-" + signature;

                    //
                    // For take snapshot operation, we use new snapshot name as a checkpoint. If this name exists in the vCenter,
                    // it's no need to take new snapshot.
                    //
	                snapshotIds[i] = newSnapshotName;
	                // This is the idempotency check: calling again with the same signature finds
	                // "pelvemex-snapshot-<signature>" and starts no new task. For example, signature
	                // "abc" gives "pelvemex-snapshot-abc".
	                if(existingSnapshotNameSet.contains(newSnapshotName)){
	                    tLogger.debug("Skipping snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName + ". The snapshot has been taken.");
                        tasks[i] = null;
                        continue;
                    }

	                tLogger.debug("creating snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName);

		            // The name doubles as the description. The last two arguments are memory=false
		            // and quiesce=true.
		            Task task = vm.createSnapshot_Task(newSnapshotName, newSnapshotName,false,true);

	                tLogger.debug("created snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName);
	                tasks[i] = task;
	            } catch (Throwable tx) {
	            	tLogger.debug("creating snapshot task failed for VM: " + vmIds[i] + " Error: " + Log.backtrace(tx));
                    CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.inCatchThrowable");
	                errors[i] = tx;
	            }
	        }

	        tLogger.debug("createSnapshots:waiting for tasks...");
	        // A failed snapshot clears the VM's snapshot id, which also keeps the stamp round from
	        // touching that VM.
	        Object[] res = waitTasks(tasks, Constants.getVcenterCreateSnapshotTimeoutInMs());
	        for (int i = 0; i < vmIds.length; i++) {
	            if (res[i] != null && Throwable.class.isInstance(res[i])) {
	                // Snapshot creation failed.
	                errors[i] = (Throwable) res[i];
	                snapshotIds[i] = null;
	            }
	        }
	        // Every VM in this call receives the same timestamp.
	        Date timestamp = Calendar.getInstance().getTime();

	        List<String> deleteSnapshots = new ArrayList<String>();
            List<String> failedVmMors = new ArrayList<String>();

	        for (int i = 0; i < vmArray.length; i++) {
                try {
                    // VMs whose snapshot already existed are stamped again with the new timestamp.
                    if (snapshotIds[i] != null) {
                        tLogger.debug("creating reconfigure(annotation) task for vm "  + vmArray[i].getName());

                        VirtualMachineConfigSpec spec = createVmConfigSpec(timestamp);
                        // The tasks array is reused; each slot set here replaces the snapshot task
                        // from the first round.
                        Task task = vmArray[i].reconfigVM_Task(spec);

                        tLogger.debug("reconfigure(annotation) task created for vm "  + vmArray[i].getName());
                        tasks[i] = task;
                    } else {
                        tasks[i] = null;
                    }
		        } catch (Throwable tx) {
                    tLogger.debug("creating reconfig(annotaion) task failed for vm " + vmArray[i].getName() + ":" + Log.backtrace(tx));
                    errors[i] = tx;
                    // The snapshot name and the VM's MOR are appended together so that
                    // deleteSnapshots receives matching pairs.
                    deleteSnapshots.add(snapshotIds[i]);
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm != null) {
                        failedVmMors.add(vm.getMOR().getVal());
                    }
		        }
	        }

		    tLogger.debug("wating for annotation tasks...");
	        res = waitTasks(tasks, Constants.getVcenterReconfigureVmTimeoutInMs());
		    for (int i = 0; i < tasks.length; i++) {
                // A failed stamp marks the snapshot for removal and replaces the VM's error.
                if (res[i] != null && Throwable.class.isInstance(res[i])) {
		            // Reconfigure failed, the snapshot is removed again.
                    deleteSnapshots.add(snapshotIds[i]);
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm != null) {
                        failedVmMors.add(vm.getMOR().getVal());
                    }
                    errors[i] = (Throwable) res[i];
                }
            }
            if (!failedVmMors.isEmpty()) {
                try {
                    // MOR values are passed as vmIds; deleteSnapshots falls back to treating them
                    // as MORs. A rollback failure is only logged, and the stamp error stays in the
                    // result.
                    deleteSnapshots(failedVmMors.toArray(new String[0]), deleteSnapshots.toArray(new String[0]));
                } catch (Throwable tx) {
                    tLogger.debug("failed to delete snapshot for vm " + failedVmMors + ":" + Log.backtrace(tx));
                }
            }
		    return errors;
        } finally {
            closeConnection(conn);
            snapshotCreateTimer.stop();
			tLogger.debug(snapshotCreateTimer.toString());
        }
    }

    /**
     * Builds a reconfigure spec that sets only one extra-config entry, PELVEMEX_SNAPSHOT_KEY, to the
     * formatted timestamp. Other extra-config keys are not part of the spec.
     */
    VirtualMachineConfigSpec createVmConfigSpec(Date timestamp) {
        // Only PELVEMEX_SNAPSHOT_KEY is set, so the reconfigure leaves other extra-config keys
        // alone.
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();

        String valueString = getDateString(timestamp);

        OptionValue option = new OptionValue();
        OptionValue extraConfigs[] = new OptionValue[1];
        extraConfigs[0] = option;
        option.setKey(PELVEMEX_SNAPSHOT_KEY);
        option.setValue(valueString);
        spec.setExtraConfig(extraConfigs);
        return spec;
    }

    /**
     * A null VM or an unreadable config counts as not a template; getConfig is a remote call.
     */
    private boolean isTemplate(com.vmware.vim25.mo.VirtualMachine vm) {
        if (vm == null) {
            return false;
        }
        if (vm.getConfig() == null) {
            return false;
        }
        return vm.getConfig().template;
    }

    /**
     * Delete one snapshot per VM in the list for the given snapshotId.
     *
     * @param vmIds
     * @param snapshotIds
     * @return return array of {@link Throwable}-s, 1-1 correspondence with vmIds -- a null value
     * indicates success.
     */
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
    	// Each vmIds entry may be an instance UUID or, when that finds nothing, a MOR value.
    	// Templates are skipped without an error. A snapshot that cannot be found gives
    	// SnapshotNotFoundException.
    	tLogger.debug("deleting snapshots for vm:" + Util.printableString(vmIds, 16) +
                ", snapshots:" + Util.printableString(snapshotIds, 16));
    	snapshotDeleteTimer.start();
        Throwable[] errors = new Throwable[vmIds.length];
        Task[] tasks = new Task[vmIds.length];
        VcConnection conn = useConnection();
        try {
			for (int i = 0; i < vmIds.length; i++) {
			    try {
			    	com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm == null) {
                        // The VM is not known by normal means, so construct the MOR and get the VM object that way.
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
                    }
                    if (isTemplate(vm)) {
                        tLogger.debug("VM is a template, skip deleting VM-consistent snapshot " + vm.getName());
			        } else {
                        tLogger.debug("deleting snapshot " + snapshotIds[i] + " for vm:" + vm.getName() + ", searching for snapshot");
                        // Searched by name, so duplicate names would remove whichever one the
                        // stack order reaches first.
                        VirtualMachineSnapshot snapshot = searchSnapshot(vm, snapshotIds[i]);

                        if (snapshot == null) {
                            tLogger.debug("deleteSnapshots:snapshot " + snapshotIds[i] + " not found");
                            errors[i] = new SnapshotNotFoundException("Snapshot " + snapshotIds[i] + " not found in vCenter.");
                            continue;
                        } else {
                            tLogger.debug("creating delete task for snapshot " + snapshotIds[i]);
                        }
                        // false removes only this snapshot and keeps its children.
                        Task task = snapshot.removeSnapshot_Task(false);
                        tLogger.debug("delete task for snapshot " + snapshotIds[i] + " created");
                        tasks[i] = task;
                    }
			    } catch (Throwable tx) {
                    tLogger.debug("creating delete snapshot task failed:" + Log.backtrace(tx));
                    errors[i] = tx;
			    }
			}

			tLogger.debug("deleteSnapshots:wating for tasks...");
			// Task failures replace the earlier errors; VMs without a task keep theirs.
			Object[] res = waitTasks(tasks, Constants.getVcenterDeleteSnapshotTimeoutInMs());
			for (int i = 0; i < vmIds.length; i++) {
			    if (res[i] != null && Throwable.class.isInstance(res[i])) {
			        // Snapshot deletion failed.
			        errors[i] = (Throwable) res[i];
			    }
			}
		} finally {
			closeConnection(conn);
			snapshotDeleteTimer.stop();
			tLogger.debug(snapshotDeleteTimer.toString());
		}
		return errors;
    }

    /**
     * Removes old SNAPSHOT_PREFIX snapshots on each VM, up to the configured number per VM. Task
     * failures are mapped back to the VM that owns the snapshot.
     */
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        tLogger.debug("deleting unused snapshots for vm:" + Util.printableString(vmIds, 16));
        snapshotDeleteTimer.start();
        Throwable[] errors = new Throwable[vmIds.length];
        // Tasks and their VM indices are kept in parallel lists, since one VM can contribute
        // several tasks.
        List<Task> tasks = new ArrayList<Task>();
        List<Integer> taskVmIndexes = new ArrayList<Integer>();
        VcConnection conn = useConnection();
        try {
            for (int i = 0; i < vmIds.length; i++) {
                try {
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm == null) {
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
                    }
                    if (isTemplate(vm)) {
                        tLogger.debug("VM is a template, skip deleting unused snapshots " + vm.getName());
                    } else {
                        // Null and empty results both mean nothing to delete.
                        List<VirtualMachineSnapshot> unusedSnapshots = searchUnusedSnapshots(vm);
                        if (!CollectionUtils.isEmpty(unusedSnapshots)) {
                            for (VirtualMachineSnapshot unusedSnapshot : unusedSnapshots) {
                                ManagedObjectReference unusedSnapshotMOR = unusedSnapshot.getMOR();
                                tLogger.debug("creating delete task for unsed snapshot " + unusedSnapshotMOR + " of vm :" + vm.getName());
                                // false keeps child snapshots, so only the matched snapshot is
                                // removed.
                                Task task = unusedSnapshot.removeSnapshot_Task(false);
                                tasks.add(task);
                                taskVmIndexes.add(i);
                                tLogger.debug("delete task for unused snapshot " + unusedSnapshotMOR + " of vm :" + vm.getName() + " created");
                            }
                        }
                    }
                } catch (Throwable tx) {
                    tLogger.debug("creating delete unused snapshot task failed:" + Log.backtrace(tx));
                    errors[i] = tx;
                }
            }

            // With no tasks, the wait is skipped and the early errors are returned.
            if (tasks.isEmpty()) {
                return errors;
            }

            tLogger.debug("delete unused snapshots:wating for tasks...");

            Object[] res = waitTasks(tasks.toArray(new Task[tasks.size()]), Constants.getVcenterDeleteSnapshotTimeoutInMs());
            // When several tasks of one VM fail, the last failure is kept.
            for (int t = 0; t < res.length; t++) {
                if (res[t] != null && Throwable.class.isInstance(res[t])) {
                    // Snapshot deletion failed.
                    errors[taskVmIndexes.get(t)] = (Throwable) res[t];
                }
            }
        } finally {
            closeConnection(conn);
            snapshotDeleteTimer.stop();
            tLogger.debug(snapshotDeleteTimer.toString());
        }
        return errors;
    }

    /**
     * Retrieve a list of nodes known by VcCache object
     *
     * @param types A list of node types to retrieve
     * @return A list of nodes
     */
    public List<VirtualNode> getNodes( List<VirtualNode.Type> types) {
        // Copies the nodes under the lock, so callers can iterate the result while a rebuild swaps
        // the tree.
        List<VirtualNode> result;
        synchronized (cacheSyncLock) {
            result = new ArrayList<VirtualNode>();
            List<VirtualNode> nodes = nodeCacheManager.getNodes(types);
            for(VirtualNode node : nodes) {
                result.add( node );
            }
        }
        return result;
    }

    /**
     * Retrieves object by its internal ID (string form of the corresponding MOR).
     * @param mor Managed Object Reference
     * @return A node object (or null).
     */
    public VirtualNode getNodeById( String mor) {
        // Reads whichever tree is installed; during a rebuild this is still the old one.
        synchronized (cacheSyncLock) {
            return nodeCacheManager.findNodeById(mor);
        }
    }

    /**
     * Return a node object by its path.
     * @param path A path of the node
     * @return A object (or null)
     */
    public VirtualNode getNodeByPath(String path) {
        // The null second argument is passed to findNodeByPath unchanged.
        synchronized (cacheSyncLock) {
            return nodeCacheManager.findNodeByPath(path, null);
        }
    }

    /**
     * Return a path of an object.
     * @param mor A Managed Object Reference in form of a string
     * @return A path (or null)
     */
    public String getVMNodePath(String mor) {
        // A MOR unknown to the node cache gives null rather than an empty path.
        VirtualNode node = getNodeById(mor);
        if (node != null) {
            return node.getPath();
        } else {
            return null;
        }
    }

    /**
     * Gets the datastore name, folder and host or resource pool of the given VM,
     * so that a clone of it can be placed correctly.
     *
     * @param vmUuid
     * @return the clone destination, or null if the lookup failed
     * @throws PelvemexException if no vCenter connection could be obtained
     */
    public CloneDestination getBaseVmInfo(String vmUuid) throws PelvemexException {
        // Reads the base VM's first datastore, its parent folder, and either its host (for
        // templates) or its resource pool. Any failure after a connection is obtained returns
        // null.
        CloneDestination cloneDest = new CloneDestination();
        VcConnection conn = null;

        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new PelvemexException("Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(),
                    error);
        }

        // Every failure after the connection is obtained, including the "not found" and "empty
        // datastore" PelvemexExceptions thrown here, is caught below and turned into a null return.
        // Only a connection failure reaches the caller as an exception.
        try {
            com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmUuid);
            if (vm == null) {
                tLogger.info("importClones: vm for uuid:" + vmUuid + " not found");
                throw new PelvemexException("importClones: vm for uuid:" + vmUuid + " not found");
            }
            Datastore[] stores = vm.getDatastores();
            if (stores == null || stores.length < 1) {
                tLogger.info("importClones: datastore list is empty");
                throw new PelvemexException("importClones: datastore list is empty");
            }
            cloneDest.storeName = stores[0].getName();
            // The parent is cast to Folder; a VM whose parent is a vApp throws here, and the catch
            // turns that into null.
            cloneDest.folder = (Folder) vm.getParent();
            cloneDest.template = isTemplate(vm);
            // Templates are placed by host and VMs by resource pool, matching what registerVM_Task
            // needs.
            if (cloneDest.template) {
                cloneDest.host = new HostSystem(vm.getServerConnection(), vm.getRuntime().getHost());
            } else {
                cloneDest.pool = vm.getResourcePool();
            	if (cloneDest.pool == null) {
            		tLogger.warn("vm.getResourcePool() returns null for vm: " + vmUuid + ". CloneDest: " + cloneDest.toString());
            	}
            }
            tLogger.debug("importClones, cloneDest: " + cloneDest.toString());
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            return null;
        } finally {
            closeConnection(conn);
        }
        return cloneDest;
    }

    /**
     * Returns the node cache's own collection, not a copy.
     */
    public Collection<VirtualNode> getAllVirtualNodes() {
        Collection allNodes;

        synchronized (cacheSyncLock) {
            allNodes = nodeCacheManager.getAllNodes();
        }

        return allNodes;
    }

    @Deprecated
    public String getLocalDefaultDatastoreName() {
    	// A found name is cached until queryDatastores resets it; a null result is not cached, so
    	// every call rescans.
    	if (datastoreName_ != null) {
    		tLogger.debug("getLocalDefaultDatastoreName datastoreName: " + datastoreName_);
    		return datastoreName_;
    	}
        Collection<DatastoreCacheObj> datastores = getAllDatastores();
        if (datastores != null) {
        	for (DatastoreCacheObj datastore : datastores) {
        		// The first appliance datastore whose mount directory, after trimming, is
        		// "/pelvemex" or "/pelvemex/" wins.
        		if (datastore.isOnAppliance() && datastore.getMountDirectory() != null
        				&& ("/pelvemex".equals(datastore.getMountDirectory().trim())
        						|| "/pelvemex/".equals(datastore.getMountDirectory().trim()))) {
        			// The first match in iteration order wins, and the map's iteration order is
        			// not specified.
        			datastoreName_ =  datastore.getName();
        			break;
        		}
        	}
        }
        tLogger.debug("getLocalDefaultDatastoreName returns datastoreName: " + datastoreName_);
        return datastoreName_;
    }

    /**
     * Walks the node cache upward from current to its datacenter and returns that datacenter's VM
     * folder. It returns null when the entity is not cached or has no datacenter ancestor.
     */
    private Folder findGlobalVmFolder(VcConnection conn, ManagedEntity current) throws InvalidProperty,
    	RuntimeFault, RemoteException {

        VirtualNode node = null;
        synchronized (cacheSyncLock) {
            node = nodeCacheManager.findNodeById(current.getMOR().getVal());
        }

        // Relies on the parent links in the node tree, not on vCenter, so the entity must already
        // be cached.
        while (node != null && !VirtualNode.Type.Datacenter.equals(node.getType())) {
            node = node.getParent();
        }
        if (node != null) {

            VmwareNode dcNode = (VmwareNode) node;
            ManagedObjectReference moref = dcNode.getMOR();

            Datacenter dc = new Datacenter(conn.getServiceInstance().getServerConnection(), moref);
            Folder vmFolder = dc.getVmFolder();

            //Prior to returning vmFolder, perform sanity checks to see if we are getting valid vmFolder
            if (vmFolder == null) {
                // A null folder is logged with both nodes for diagnosis; the caller still receives
                // null.
                String currentNodeString = "null";
                VirtualNode currentNode = nodeCacheManager.findNodeById(current.getMOR().getVal());
                if (currentNode != null) {
                    currentNodeString = currentNode.toString();
                }
                tLogger.error("findGlobalVmFolder returns null object." +
                        " currentNode: " + currentNodeString +
                        ", dcNode: "+ dc.toString());
            }

            tLogger.debug("findGlobalVmFolder returns vmFolder: " + ((vmFolder != null) ? vmFolder.getName() : "null"));
            return vmFolder;
        }

        tLogger.debug("findGlobalVmFolder returns null object");
        return null;
    }

    /**
     * Example, with "/" as the separator: "[ds1] vm/vm.vmx" and mount "/pelvemex" give
     * "/pelvemex/vm/vm.vmx". With a null mount directory, only the path inside the datastore is
     * returned.
     */
    public static String getRealFilePath(String filepath, String relativeMountDirectory) {
        // For example "[ds1] vm/./a.vmdk" with a null mount directory gives "vm/a.vmdk".
        String extractedPath = extractPath(filepath, relativeMountDirectory);

        if (extractedPath != null && relativeMountDirectory != null) {
            relativeMountDirectory = VirtualMachineUtil.removeTrailingSlash(relativeMountDirectory);
            extractedPath = relativeMountDirectory + File.separator + extractedPath;
        }

        return extractedPath;
    }

    /**
     * Like getRealFilePath, but the mount directory is not prefixed a second time when the path
     * already starts with it. For example "/mnt/ds1/vm/a.vmdk" with mount "/mnt/ds1/" stays
     * unchanged.
     */
    public static String getRealFilePathForClone(String filepath, String relativeMountDirectory) {
        String extractedPath = extractPath(filepath, relativeMountDirectory);

        if (extractedPath != null && relativeMountDirectory != null) {
            relativeMountDirectory = VirtualMachineUtil.removeTrailingSlash(relativeMountDirectory);
            if (!extractedPath.startsWith(relativeMountDirectory)) { // sometimes vCenter already includes full path
                extractedPath = relativeMountDirectory + File.separator + extractedPath;
            }
        }

        return extractedPath;
    }

    /**
     * Strips the "[datastore] " prefix when present and collapses "/./" segments; other paths pass
     * through unchanged. The mount directory argument is not read.
     */
    private static String extractPath(String filepath, String relativeMountDirectory) {
        Matcher matcher = datastorePathPattern.matcher(filepath);
        if (matcher.matches()) {
            filepath = matcher.group(2);
        }

        // vCenter may have inserted a "." directory on datastore path, which we need to remove.
        return filepath.replaceAll("/\\./", "/");
    }

    /**
     * @return the vmLogThrottler
     */
    public MultiValueLogThrottler getVmLogThrottler() {
        return vmLogThrottler;
    }

    public void poweredOnVm(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Powering on: " + vmMor);

        // Connection failures become VirtualMachineOperationException, so callers handle a single
        // exception type.
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            Task[] tasks = new Task[1];

            // Built from the MOR value without a lookup, so a stale MOR fails in the power-on task
            // itself.
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            // A null host lets vCenter choose where to power on.
            tasks[0] = vm.powerOnVM_Task(null);

            String taskMor = tasks[0].getMOR().getVal();
            tLogger.debug("Power on vm requested " + vmMor + ", task: " + taskMor);

            // Uses the customization timeout for the wait.
            Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
            // Only a task failure throws; waitTasks' timeout exception also arrives here as a
            // Throwable.
            if (res[0] != null && res[0] instanceof Throwable) {
                throw new VirtualMachineOperationException((Throwable) res[0]);
            }
        } catch (VirtualMachineOperationException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw ex;
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Powered on VM failed.", ex);
        } finally {
            closeConnection(conn);
        }
        tLogger.debug("Powered on: " + vmMor);
    }

    public void poweredOffVm(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Powering off: " + vmMor);

        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            Task[] tasks = new Task[1];

            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            // Powers off without a guest shutdown.
            tasks[0] = vm.powerOffVM_Task();

            String taskMor = tasks[0].getMOR().getVal();
            tLogger.debug("Power off vm requested " + vmMor + ", task: " + taskMor);

            Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
            if (res[0] != null && res[0] instanceof Throwable) {
                // InvalidPowerState, such as a VM that is already off, is treated as success.
                if (!(res[0] instanceof InvalidPowerState)) {
                    throw new VirtualMachineOperationException((Throwable) res[0]);
                }
            }
        } catch (VirtualMachineOperationException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw ex;
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Powered off VM failed.", ex);
        } finally {
            closeConnection(conn);
        }

        tLogger.debug("Powered off: " + vmMor);
    }

    public void removeVmFromInventory(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Removing vm from inventory: " + vmMor);

        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            // unregisterVM is a direct call rather than a task; the VM's files stay on the
            // datastore.
            vm.unregisterVM();
        } catch (InvalidPowerState ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } finally {
            closeConnection(conn);
        }
        tLogger.debug("Removed vm from inventory: " + vmMor);
    }

    /**
     * Adds the same list of disk files to each VM in vmMors and returns per-VM errors. Each entry
     * is tried as an instance UUID and then as a MOR value. The MOR list doubles as the names in
     * log messages.
     */
    public CloneResult addDisks(List<String> vmMors, List<String> disks)
            throws VirtualMachineOperationException {
        tLogger.debug("addDisks to VM: " + vmMors);
        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[vmMors.size()];
        Throwable[] errors = new Throwable[vmMors.size()];
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            for (int i = 0; i < vmMors.size(); ++i) {
                assert (!StringUtils.isBlank(vmMors.get(i))) : "got an invalid VM MOR.";

                com.vmware.vim25.mo.VirtualMachine vm = null;
                // A lookup failure is logged, and the value is then used as a MOR.
                try {
                    vm = conn.getVm(vmMors.get(i));
                } catch (Exception ex) {
                    tLogger.debug("getVm() get exception: " + Log.backtrace(ex));
                }
                if (vm == null) {
                    ManagedObjectReference mor = new ManagedObjectReference();
                    mor.setVal(vmMors.get(i));
                    mor.setType(TYPE_VM);

                    vm = new com.vmware.vim25.mo.VirtualMachine(
                            conn.getServiceInstance().getServerConnection(), mor);
                }
                assert (vm != null) : "Unexpected VM is null.";
                importedMachines[i] = vm;
            }

            // Disks are added through ReconfigureVmTask's ADD_DISKS path, which checks controller
            // capacity per VM.
            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(
                    ReconfigTaskType.ADD_DISKS,
                    conn,
                    vmMors.toArray(new String[vmMors.size()]),
                    importedMachines,
                    disks,
                    errors);
            try {
                reconfigureAddDisksTimer.start();
                configureVmTask.reconfigureTasks();
                return configureVmTask.getResult();
            } finally {
                reconfigureAddDisksTimer.stop();
                tLogger.debug(reconfigureAddDisksTimer.toString());
            }

        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Sorts controller keys from highest to lowest; for example 1001 comes before 1000, so the
     * highest-keyed controller is filled first.
     */
    class VirtualDeviceControllerKeyComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer key1, Integer key2) {
            // Make null the lowest value
            if (key2 == null) {
                return -1;
            }
            if (key1 == null) {
                return 1;
            }
            return key2 - key1;
        }
    }

    /**
     * Tracks one SCSI controller's usage. diskControllerKeys holds the keys of devices attached to
     * it, and diskUnitNumbers the unit numbers those devices occupy.
     */
    class DiskControllerUsageTracker {
        VirtualDevice device;
        List<Integer> diskControllerKeys = new ArrayList<>();
        List<Integer> diskUnitNumbers = new ArrayList<>();

        /**
         * Seeds the attached-device keys from the controller's device list.
         */
        public DiskControllerUsageTracker(VirtualDevice device, int[] inUseArray) {
            this.device = device;
            for (int i = 0; i < inUseArray.length; ++i) {
                diskControllerKeys.add(Integer.valueOf(inUseArray[i]));
            }
        }

        public List<Integer> getDiskControllerKeys() {
            return diskControllerKeys;
        }

        public void addDiskControllerKey(int diskControllerKey) {
            diskControllerKeys.add(Integer.valueOf(diskControllerKey));
        }

        /**
         * Returns the lowest free unit number from 0 to MAX_MUNIT_VALUE, skipping
         * RESERVED_UNIT_NUMBER. For example, units 0-6 in use give 8. A full controller returns
         * -1.
         */
        public int getNextDiskUnitNumber() {
            for (int i = 0; i <= MAX_MUNIT_VALUE; ++i) {
                if (diskUnitNumbers.contains(i)) {
                    continue;
                }
                if (i == RESERVED_UNIT_NUMBER) {
                    continue;
                }
                return i;
            }
            return -1;
        }

        public void addDiskUnitNumber(int unitNumber) {
            diskUnitNumbers.add(Integer.valueOf(unitNumber));
        }

        public int getNextDiskControllerKey() {
            // Returns -1 once the controller is full.
            if (getDiskControllerKeys().size() < MAX_MUNIT_VALUE) {
                // For example, attached keys 2000 and 2001 give 2002; the value only marks a slot
                // as taken in the tracker.
                int currentMax = Collections.max(diskControllerKeys);
                return currentMax + 1;
            }
            return -1;
        }

        public VirtualDevice getDevice() {
            return device;
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Builds a tracker for each SCSI controller that reports an attached-device list, then records
     * the unit numbers of those attached devices. Controllers without a list are left out and
     * receive no new disks.
     */
    protected TreeMap<Integer, DiskControllerUsageTracker> buildAvailableControllerMap(com.vmware.vim25.mo.VirtualMachine vm) {
        // The comparator makes iteration visit the highest controller key first.
        TreeMap<Integer, DiskControllerUsageTracker> map = new TreeMap<Integer, DiskControllerUsageTracker>(new VirtualDeviceControllerKeyComparator());

        VirtualMachineConfigInfo vmConfig = vm.getConfig();
        if (vmConfig != null) {
            VirtualHardware virtualHardware = vmConfig.getHardware();
            if (virtualHardware != null) {
                VirtualDevice[] devices = virtualHardware.getDevice();
                if (devices != null) {
                    for (VirtualDevice device : devices) {
                        if (device instanceof VirtualSCSIController) {
                            int[] inUse = ((VirtualSCSIController) device).getDevice();
                            if (inUse != null) {
                                DiskControllerUsageTracker info = new DiskControllerUsageTracker(device, inUse);
                                map.put(device.getKey(), info);
                            }
                        }
                    }

                    // initialize the map with the controller's current unit numbers in use.
                    for (Integer key : map.keySet()) {
                        // Matches devices to the controller through the attached-key list, giving
                        // the units already taken.
                        DiskControllerUsageTracker info = map.get(key);
                        for (VirtualDevice device : devices) {
                            if (info.getDiskControllerKeys().contains(device.getKey())) {
                                info.addDiskUnitNumber(device.getUnitNumber());
                            }
                        }
                    }
                } // no devices on hardware?
            } // no virtual hardware?
        } // no vmConfig?

        return map;
    }

    /**
     * Finds the first flat version 2 disk whose file name, without directories, equals that of
     * vmdkPath. A null VM, a null path or no match gives null.
     */
    protected VirtualDevice findVirtualDiskDevice(com.vmware.vim25.mo.VirtualMachine vm, String vmdkPath) {

        VirtualDevice virtualDeviceDisk = null;

        if (vm != null && vmdkPath != null) {
            String targetFilename = FileUtil.getFileName(vmdkPath);
            VirtualMachineConfigInfo vmConfig = vm.getConfig();
            if (vmConfig != null) {
                VirtualHardware virtualHardware = vmConfig.getHardware();
                if (virtualHardware != null) {
                    VirtualDevice[] devices = virtualHardware.getDevice();
                    if (devices != null) {
                        for (VirtualDevice device : devices) {
                            if (device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                                VirtualDiskFlatVer2BackingInfo backingV2 = (VirtualDiskFlatVer2BackingInfo) device.getBacking();

                                String fileNameNoDir = FileUtil.getFileName(backingV2.getFileName());
                                if (targetFilename.equals(fileNameNoDir)) {
                                    virtualDeviceDisk = device;
                                    break;
                                }
                            }
                        }
                    } // as long as the hardware has devices
                } // as long as vmConfig has some hardware
            } // if we have a vmConfig
        } // if we have a vm and a vmdk path.
        return virtualDeviceDisk;
    }

    /**
     * Free slots are counted as MAX_MUNIT_VALUE minus attached devices per controller; for example
     * two controllers with 3 and 15 devices give 12 + 0 = 12.
     */
    protected int totalFreeSlots(Map<Integer, DiskControllerUsageTracker> map) {
        int totalFree = 0;
        for (DiskControllerUsageTracker used : map.values()) {
            int free = MAX_MUNIT_VALUE - used.getDiskControllerKeys().size();
            assert (free >= 0) : "free is negative: " + free;
            totalFree += free;
        }
        return totalFree;
    }

    /**
     * Returns the first controller, in descending key order, that has both a next key and a free
     * unit; null when all are full.
     */
    protected DiskControllerInfo getNextAvailableDiskControllerInfo(Map<Integer, DiskControllerUsageTracker> map) {
        for (Integer controllerKey : map.keySet()) {
            DiskControllerUsageTracker info = map.get(controllerKey);
            int nextKey = info.getNextDiskControllerKey();
            int nextUnitNumber = info.getNextDiskUnitNumber();
            if (nextKey == -1 || nextUnitNumber == -1) {
                continue;
            } else {
                return new DiskControllerInfo(info.getDevice(), nextKey, nextUnitNumber);
            }
        }
        return null;
    }

    /**
     * Records the chosen slot so the next disk in the same spec gets a different unit.
     */
    protected void updateAvailableDiskControllerInfo(Map<Integer, DiskControllerUsageTracker> map, DiskControllerInfo used) {
        DiskControllerUsageTracker value = map.get(used.getController().getKey());
        assert (value != null) : "Failed to find value in the map, key is " + used.getController();
        value.addDiskControllerKey(used.getNextKey());
        value.addDiskUnitNumber(used.getNextUnitNumber());
    }

    /**
     * Removes and destroys files on a single VM. An empty path list returns at once without a
     * connection. Every file name must carry the required prefix, or an exception is thrown before
     * any vCenter call.
     */
    public CloneResult deleteDisks(String vmMor, List<String> paths)
            throws VirtualMachineOperationException {

        CloneResult result = null;

        tLogger.debug("deleteDisks VM: " + vmMor + ", paths: " + paths);

        assert(!StringUtils.isBlank(vmMor)) : "vmMor is invalid";
        assert(paths != null) : "paths is invalid";

        String[] vmIds = new String[1];
        String[] vmMors = new String[1];
        Throwable[] errors = new Throwable[1];
        // The result always carries the given MOR, even when nothing is deleted.
        result = new CloneResult(vmIds, vmMors, errors);

        // Only a single VM is operated on here.
        result.getVmMors()[0] = vmMor;

        if (paths.isEmpty()) {
            return result;
        }

        // Before going any further, make sure all the paths start with pelvemex.flr.
        for (String path : paths) {
            // All paths are checked before the connection is taken, so one bad path leaves every
            // disk in place.
            String sourceFileName = FileUtil.getFileName(path);
            assert(!StringUtils.isBlank(sourceFileName));

            if (!sourceFileName.startsWith("pelvemex.flr.")) {
                throw new VirtualMachineOperationException("Cannot delete disk without 'pelvemex.flr', path: " + path);
            }
        }

        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[1];
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            // The MOR is first tried as an instance UUID, and used as a MOR value when that fails.
            com.vmware.vim25.mo.VirtualMachine vm = null;
            try {
                vm = conn.getVm(vmMor);
            } catch (Exception ex) {
                tLogger.debug("getVm() get exception: " + Log.backtrace(ex));
            }
            if (vm == null) {
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setVal(vmMor);
                mor.setType(TYPE_VM);

                vm = new com.vmware.vim25.mo.VirtualMachine(
                        conn.getServiceInstance().getServerConnection(), mor);
            }
            assert (vm != null) : "Unexpected VM is null.";
            importedMachines[0] = vm;

            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(
                    ReconfigTaskType.DELETE_DISKS,
                    conn,
                    vmMors,
                    importedMachines,
                    paths,
                    errors
            );

            try {
                // The add-disks timer also records deletions.
                reconfigureAddDisksTimer.start();
                configureVmTask.reconfigureTasks();
                result = configureVmTask.getResult();
            } finally {
                reconfigureAddDisksTimer.stop();
                tLogger.debug(reconfigureAddDisksTimer.toString());
            }

        } finally {
            closeConnection(conn);
        }

        return result;
    }

    /**
     * Counts retired connections too, until garbage collection removes them.
     */
    public int getVcConnectionCount() {
        synchronized (connectionListLock) {
            return connectionList.size();
        }
    }

    /**
     * Starts a storage move of the VM to the named datastore and returns the task MOR without
     * waiting. getRelocateStatus and cancelRelocate then follow the task. The assertions only run
     * with -ea.
     */
    public String relocate(
            VirtualMachine vm,
            String destination)
            throws VirtualMachineOperationException, VirtualMachineOperationConfigException, VirtualMachineManager.RefreshError {

        assert(vm != null) : "vm is invalid.";
        assert(!StringUtils.isBlank(vm.getMor())) : "vm.mor is invalid";
        assert(!StringUtils.isBlank(destination)) : "destination is invalid";

        tLogger.debug("Relocating vm " + (vm != null ? vm.getMor() : "null")
                + ", " + destination);

        // First check they didn't pass us something bogus as the destination.
        String dsCacheObjMor = null;
        // The destination must be a cached datastore with a MOR; the check happens before any
        // connection is taken.
        DatastoreCacheObj dsCacheObj = getDatastoreByName(destination);
        if (dsCacheObj != null) {
            dsCacheObjMor = dsCacheObj.getDatastoreMOR();
        }
        if (StringUtils.isBlank(dsCacheObjMor)) {
            throw new VirtualMachineOperationConfigException("destination '" + destination + "' is invalid (no datastore found).");
        }

        // Now we can get going (with the storage motion command).
        VcConnection conn = useConnection();

        try {
            ManagedObjectReference vmMor = new ManagedObjectReference();
            vmMor.setVal(vm.getMor());
            vmMor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vim25Vm = new com.vmware.vim25.mo.VirtualMachine(
                    conn.getServiceInstance().getServerConnection(), vmMor);

            ManagedObjectReference dsMor = new ManagedObjectReference();
            dsMor.setVal(dsCacheObjMor);
            dsMor.setType(TYPE_DATASTORE);

            // Only the datastore is set, so the VM keeps its host and resource pool.
            VirtualMachineRelocateSpec spec = new VirtualMachineRelocateSpec();
            spec.setDatastore(dsMor);

            Task task = vim25Vm.relocateVM_Task(spec);
            if (task == null || task.getMOR() == null) {
                throw new VirtualMachineOperationException("Unexpected error, no task object returned from hypervisor");
            }

            String taskMor = task.getMOR().getVal();
            tLogger.debug("Relocating vm requested " + vm.getMor() + ", destination: "
                    + destination
                    + ", task: " + taskMor);

            // The caller keeps this task MOR to poll status or cancel.
            return task.getMOR().getVal();

        } catch (NoPermission ex) {
            // A missing privilege is reported as InvalidCredentials, naming the privilege id.
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Runtime error for relocate: " + message, ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineManager.ConnectionError("Connection error for relocate: " + message, ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Exception for relocate: " + message, ex);

        } finally {
            closeConnection(conn);
        }
    }

    /**
     * For the given taskMor, call hypervisor to query the task status.
     *
     * Note: cache is not used for this. Just call VC.
     *
     * @param taskMor
     * @return VirtualMachineRelocateStatus
     * @throws VirtualMachineOperationException, VirtualMachineManager.RefreshError
     */
    public VirtualMachineRelocateStatus getRelocateStatus(final String pelvemexUuid, final String instanceUuid, final String taskMor)
        throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {

        // Reads the task live from vCenter. The task's state is mapped onto the status, with the
        // cancelled check taking priority over the state.
        VcConnection conn = useConnection();
        try {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(taskMor);
            mor.setType(TYPE_TASK);

            Task task = new Task(conn.getServiceInstance().getServerConnection(), mor);
            TaskInfo info = task.getTaskInfo();
            VirtualMachineRelocateStatus status = new VirtualMachineRelocateStatus(pelvemexUuid, instanceUuid);
            // A null task info is reported as a missing task rather than an error.
            if (info == null) {
                status.setState(VirtualMachineRelocateStatus.TaskState.missing);
                status.setError("Failed to find task information on hypervisor");
            } else {
                if (info.isCancelled()) {
                    status.setCancelled(info.isCancelled());
                    status.setState(VirtualMachineRelocateStatus.TaskState.cancelled);
                    if (info.getCompleteTime() != null) {
                        status.setCompleteTimeInMs(info.getCompleteTime().getTimeInMillis());
                    }
                } else if (TaskInfoState.success == info.getState()) {
                    status.setProgress(100.0F);
                    status.setState(VirtualMachineRelocateStatus.TaskState.success);
                    if (info.getCompleteTime() != null) {
                        status.setCompleteTimeInMs(info.getCompleteTime().getTimeInMillis());
                    }
                } else if (TaskInfoState.error == info.getState()) {
                    status.setState(VirtualMachineRelocateStatus.TaskState.error);
                    if (info.getError() != null) {
                        tLogger.debug(info.getError());
                        status.setError(info.getError().getLocalizedMessage());
                    }
                } else if (TaskInfoState.queued == info.getState()) {
                    status.setProgress(0.0F);
                    status.setState(VirtualMachineRelocateStatus.TaskState.queued);
                } else if (TaskInfoState.running == info.getState()) {
                    // Running progress is a percentage from vCenter, truncated to an integer.
                    if (info.getProgress() != null) {
                        status.setProgress(info.getProgress().intValue());
                    }
                    status.setState(VirtualMachineRelocateStatus.TaskState.running);
                }
            }
            status.setTaskId(taskMor);
            return status;
        } catch (NoPermission ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            // Failures map to the same exception types as relocate.
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (InvalidProperty ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("InvalidProperty error for Task operation: " + message, ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Runtime error for Task operation: " + message, ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineManager.ConnectionError("Connection error for Task operation " + message, ex);
        } catch (Throwable ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Error for Task operation: " + message, ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Cancel relocate task on hypervisor side.
     */
    public boolean cancelRelocate(final String taskMor) throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        // Asks vCenter to cancel the task, waits a configurable delay (3000 ms by default), then
        // reports whether the task shows as cancelled. A task that finished first reports false.
        VcConnection conn = useConnection();
        try {
            tLogger.debug("cancel taskMor starts");
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(taskMor);
            mor.setType(TYPE_TASK);
            Task task = new Task(conn.getServiceInstance().getServerConnection(), mor);
            task.cancelTask();

            // check the task status after delay
            final int delay = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.checkresult.delay.in.ms", 3000);
            // The wait gives vCenter time to apply the cancel before the check.
            Thread.sleep(delay);
            boolean isCancelled = task.getTaskInfo().isCancelled();
            tLogger.debug("cancel state: " + isCancelled);
            return isCancelled;

        } catch (NoPermission ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (NotSupported ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineManager.ProcessingError("Not supported", ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineOperationException("Runtime error for cancel operation: " + message);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineManager.ConnectionError("Connection error for Task operation " + message, ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineOperationException("Error for cancel operation: " + message, ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Static and synchronized, so the shared SimpleDateFormat is never used by two threads at
     * once.
     */
    static synchronized String getDateString(Date date) {
        return vmAnnotationFormat.format(date);
    }

    /**
     * Reads the guest name and id from the VM config and the IP from guest data, all from the
     * already-fetched result row.
     */
    private VmGuestOsInfo getVmGuestInfo(NavigatorResult cachedVms, int vmIndex) {
        VmGuestOsInfo vmInfo = new VmGuestOsInfo();
        vmInfo.setGuestFullName(cachedVms.getPropertyValueAsString(vmIndex, "config.guestFullName"));
        vmInfo.setGuestId(cachedVms.getPropertyValueAsString(vmIndex, "config.guestId"));
        vmInfo.setIpAddress(cachedVms.getPropertyValueAsString(vmIndex, "guest.ipAddress"));
        return vmInfo;
    }

}
