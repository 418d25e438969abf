package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.MultiValueLogThrottler;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

// Cache of information read from a vCenter, together with a pool of
// vCenter connections used to query it.

public class VCenterCacheInstance {

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");
    private static final String SNAPSHOT_PREFIX = "pelvemex-snapshot-";
    static final String PELVEMEX_SNAPSHOT_KEY = "pelvemex.snapshot".intern();
    static final String UNUSED_SNAPSHOTS_PATTERN = SNAPSHOT_PREFIX + "\\d+";
    /**
     * This matches names such as "pelvemex-snapshot-42": the prefix followed by one or more digits.
     */
    static Pattern pattern = Pattern.compile(UNUSED_SNAPSHOTS_PATTERN);
    static final String PELVEMEX_DELETE_FLR_DISK_KEY = "pelvemex.delete.flr.disks".intern();
    static final SimpleDateFormat vmAnnotationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // timers for clone, reconfigure and snapshot operations
    private PerformanceTimer importCloneTimer = new PerformanceTimer("import_clones");
    private PerformanceTimer reconfigureCloneTimer = new PerformanceTimer("reconfigure_clones");
    private PerformanceTimer reconfigureAddDisksTimer = new PerformanceTimer("reconfigure_add_disks");
    private PerformanceTimer snapshotCreateTimer = new PerformanceTimer("snapshot_create");
    private PerformanceTimer snapshotDeleteTimer = new PerformanceTimer("snapshot_delete");

    public static final String NO_UUID = "pelvemex_generated_file_uuid".intern();
    public static final String PERSISTENT_DISK_LABEL = "persistent".intern();
    public static final String EMPTY_STRING = "".intern();

    // This lock guards swapping in the rebuilt cache: customizedSpecs,
    // nodeCacheManager and the ready flag.
    private final Object cacheSyncLock = new Object();

    // This lock guards the morToDatastoreCacheObjMap.
    private final Object cachedDatastoreLock = new Object();

    // The vCenterCredentialsProvider can provide login credentials to the vCenter.
    private DatastoreIpAddressProvider ipAddressProvider;
    private VCenterCredentialsProvider vCenterCredentialsProvider;

    public String getVCenterHostname()
    {
        if (vCenterCredentialsProvider != null) {
            return vCenterCredentialsProvider.getVCenterHostname();
        } else {
            // The constructor dereferences the provider, so a null provider only occurs after
            // setCredentialsProvider(null). This placeholder keeps log and timer names usable in
            // that case.
            return "noCredentials";
        }
    }

    // types, attributes, etc.
    public static String TYPE_DATASTORE = "Datastore".intern();
    public static String TYPE_VM = "VirtualMachine".intern();
    public static String TYPE_HOST = "HostSystem".intern();
    public static String TYPE_COMPUTE_RESOURCE = "ComputeResource".intern();
    public static String TYPE_CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource".intern();
    public static String TYPE_TASK = "Task".intern();
    public static String ATTR_NAME = "name".intern();
    public static String ATTR_HOST = "host".intern();
    public static String ATTR_RESOURCE_POOL = "resourcePool".intern();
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
    private static final Pattern percentPattern = Pattern.compile("%25");

    Map<String, DatastoreCacheObj> morToDatastoreCacheObjMap = new HashMap<>();
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();
    private Map<String, List<VmwareVirtualMachine.File>> vmUuidVVolFilesMap = new HashMap<>();
    protected VCenterPerformanceInstance vCenterPerformance;
    protected long lastUnsupportedVmAlertTimeMillis = 0L;
    protected long lastMissingDisksAlertTimeMillis = 0L;
    List<String> customizedSpecs = new ArrayList<>();
    private final Object connectionListLock = new Object();
    private Deque<VcConnection> connectionList = new LinkedList<>();
    private boolean ready = false;
    private VirtualMachineManager vmManager;
    VmwareNodeCacheManager nodeCacheManager;
    private MultiValueLogThrottler vmLogThrottler;
    private String datastoreName_ = null;
    private DuplicateUuidDetector dupUuidDetector;
    private static final int MAX_DEVICE_PER_SCSI_CONTROLLER = 15;
    private static final String defaultSupportedVcenterVersions = "6.5,6.7,7.0";

    private enum ReconfigTaskType {
        RESET_UUIDS,
        ADD_DISKS,
        DELETE_DISKS
    }

    /**
     * The list comes from the configured version list, defaulting to 6.5, 6.7 and 7.0. Wrapping it
     * in an ArrayList gives a modifiable copy.
     */
    @VisibleForTesting
    protected static final List<String> supportedVCenterVersions = new ArrayList<>(Arrays.asList(
            Constants.getAsArray("pelvemex.vmware.vcenter.supported.versions", defaultSupportedVcenterVersions)));
    @VisibleForTesting
    protected static String supportedVcenterVersionsDisplayStr;

    public void setBackpointer(VirtualMachineManager m) {
        vmManager = m;
    }

    Object getCacheSyncLock() {
        return cacheSyncLock;
    }

    DatastoreCacheObj getDatastoreToCacheObjMapValue(String key) {
        DatastoreCacheObj obj;
        // Reads take cachedDatastoreLock so they never see the map while it is being rebuilt.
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

    private static class CachedManagedObjectReference
    {
        public ManagedObjectReference vmMor;
        public long expirationTime;

        public CachedManagedObjectReference(ManagedObjectReference mor) {
            vmMor = mor;
            // Every put resets the lifetime. An entry stays fresh for the configured vCenter cache
            // timeout measured from insertion, not from its last read.
            expirationTime = System.currentTimeMillis() + Constants.getVcenterCacheTimeoutInMs();
        }
    }

    // Simple class to track the activity of a vCenter connection.
    protected class VcConnection
    {
        private ServiceInstance conn;
        /**
         * These are atomic so several threads can read and update them without holding a lock.
         */
        AtomicBoolean retire;
        AtomicInteger useCount;
        long id;
        public final Map<String, CachedManagedObjectReference> morMap;

        public VcConnection(ServiceInstance s) {
            conn = s;
            retire = new AtomicBoolean(false);
            useCount = new AtomicInteger(0);
            morMap = new HashMap<String, CachedManagedObjectReference>();
            if (conn != null) {
                // The id only appears in toString and log messages. The nanoTime value is a
                // fallback used when there is no ServiceInstance to hash.
                id = conn.hashCode();
            } else {
                id = System.nanoTime();
            }
        }

        public com.vmware.vim25.mo.VirtualMachine getVm(String uuid) throws RuntimeFault, RemoteException {
            tLogger.trace("searching vm with uuid:[" + uuid + "]");
            if (uuid == null) {
                tLogger.trace("uuid is null, return null");
                return null;
            }

            CachedManagedObjectReference c;

            // Several threads may use the same connection, so every write to morMap, and this
            // read, happens under the map's own monitor.
            synchronized(morMap) {
                c = morMap.get(uuid);
            }

            if (c != null) {
                // The comparison is strict, so an entry whose expiration time equals the current
                // time counts as stale and is looked up again.
                if (c.expirationTime > System.currentTimeMillis()) {
                    tLogger.trace("searchVM found fresh vm in cache, returning '" + c.vmMor.getVal() + "'");
                    // A fresh hit rebuilds the managed object from the cached reference, avoiding
                    // a search on the server.
                    return (com.vmware.vim25.mo.VirtualMachine) MorUtil.createExactManagedObject(conn.getServerConnection(), c.vmMor);
                }
                tLogger.debug("searchVM found stale vm in cache, refetching from vc");
            }

            SearchIndex index = conn.getSearchIndex();
            com.vmware.vim25.mo.VirtualMachine vm =
                    (com.vmware.vim25.mo.VirtualMachine) index.findByUuid(null, uuid, true, Boolean.TRUE);
            if (vm != null) {
                // Only hits are cached. A uuid that is not found is searched again on every call.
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

        public com.vmware.vim25.mo.VirtualMachine getVmByDatastorePath(ManagedEntity referenceEntity, String dpath)
                throws RuntimeFault, RemoteException {
            tLogger.debug("search by dpath: "+ dpath);

            if (referenceEntity == null) {
                tLogger.debug("referenceEntity is null.");
                return null;
            }

            // findByDatastorePath needs a datacenter, so this climbs the parent chain to the
            // nearest one. Reaching the root without finding one returns null.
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
                    // The entry is keyed by the config uuid and is added only when the VM's config
                    // is available. Otherwise the VM is still returned, just not cached.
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

        private ManagedObjectReference getVmCachedObjectReference(String uuid) {
            // This reads the map without taking its lock. It returns the reference whether or not
            // the entry has expired, and null when the uuid is absent.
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
            synchronized(morMap) {
                morMap.remove(uuid);
            }
        }

        public ServiceInstance getServiceInstance() {
            return conn;
        }

        public boolean isValid() {
            // A connection counts as valid only when the ServiceInstance, its server connection,
            // and that connection's ServiceInstance are all present.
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

    public VCenterCacheInstance(VCenterCredentialsProvider vCenterCredentialsProvider,
                                DatastoreIpAddressProvider ipAddressProvider) {
        this.vCenterCredentialsProvider = vCenterCredentialsProvider;
        this.ipAddressProvider = ipAddressProvider;
        this.vCenterPerformance = new VCenterPerformanceInstance(this);
        this.nodeCacheManager = new VmwareNodeCacheManager();
        // The detector is bound to the hostname at construction. A later setCredentialsProvider
        // does not change it.
        this.dupUuidDetector = new DuplicateUuidDetector(vCenterCredentialsProvider.getVCenterHostname());

        initMultiVmLogThrottler();
    }

    public void initMultiVmLogThrottler() {
        vmLogThrottler = new MultiValueLogThrottler();
        // The window is 365*24*60*60 = 31,536,000 seconds, which fits in an int. Multiplying by
        // 1000L then widens to long, giving 31,536,000,000 ms.
        vmLogThrottler.addThrottlerPeriodInMS(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, /*1 year window*/365*24*60*60*1000L);
    }

    public VCenterCredentialsProvider getCredentialsProvider() {
        return vCenterCredentialsProvider;
    }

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
        // StringUtils.isBlank rejects null, empty and whitespace-only values. The checks run in
        // order hostname, username, password, so only the first missing value is reported.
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

        // The catch order matters: InvalidLogin is itself a RemoteException, so it has to be
        // caught before the RemoteException clause to be reported as bad credentials. A
        // ConnectionError thrown from inside the try is rethrown unchanged rather than being
        // wrapped by the final Exception clause.
        try {
            ServiceInstance si = new ServiceInstance(new URL(vCenterUrl), username, password, true, namespace,
                    connectTimeout, readTimeout);
            // A ServiceInstance without a server connection is treated as a connection failure,
            // not a credentials failure.
            if (si.getServerConnection() == null) {
                VirtualMachineManager.ConnectionError ce =
                        new VirtualMachineManager.ConnectionError("Error connecting to '" + vCenterHostname + "'. Reason: Bad or invalid connection");
                ce.setPassword(password);
                throw ce;
            }
            tLogger.info("Logged into vCenter '" + vCenterHostname + "' API version: " + si.getAboutInfo().getApiVersion());

            // When the connection is not stored, the caller owns the returned ServiceInstance.
            if(storeConnectionForResuse) {
                storeConnectionForReuse(si);
            }

            return si;
        } catch(InvalidLogin e) {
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
        PhaseTimer timer = new PhaseTimer(tLogger, "buildNewVmList " + getVCenterHostname());
        timer.nextPhase("login");

        // login(true) stores the new connection so that useConnection in buildVcenterObjects can
        // pick it up. Login has to come first, and a failed login throws before any cache work
        // starts.
        login(true);

        vms.putAll(buildVcenterObjects(true));
        timer.done();
    }

    public Map<String, VirtualMachine> buildVcenterObjects(boolean queryVms)  throws VirtualMachineManager.RefreshError {
        PhaseTimer timer = new PhaseTimer(tLogger, "buildVcenterObjects " + getVCenterHostname());

        // Every connection taken here is handed back in the finally block, whether the build
        // succeeds or throws.
        VcConnection connection = useConnection();
        try {
            Folder rootFolder = connection.getServiceInstance().getRootFolder();

            handleVersioning(connection.getServiceInstance());

            VmwareNodeCacheManager newNodeCacheManager = new VmwareNodeCacheManager();

            //  compute hardware resources - datastore, host servers, and resource pools.
            List<ManagedObjectReference> residentVms = null;

            // Query datastores regardless of queryVms.
            timer.nextPhase("query datastores");
            // Datastores are queried first because the resident VM references they return feed
            // queryVms.
            residentVms = queryDatastores(rootFolder);

            NavigatorResult newCachedVms = null;
            if (queryVms) {
                timer.nextPhase("query vms");
                newCachedVms = queryVms(rootFolder, residentVms, false);
            }

            timer.nextPhase("query hosts");
            NavigatorResult newCachedHosts = queryHosts(rootFolder); // new cachedHosts object.
            timer.nextPhase("query compute resources");
            NavigatorResult newCachedComputeResources = queryComputeResource(rootFolder);

            timer.nextPhase("query customizations");
            List<String> newCustomizedSpec = queryCustomizationSpecs(connection.getServiceInstance());

            timer.nextPhase("build host cache");
            buildHostNodeCache(newCachedHosts, newNodeCacheManager, connection);
            // Refresh the resource cache after the host cache
            timer.nextPhase("build resource cache");
            buildResourceCache(newCachedComputeResources, newNodeCacheManager, connection);

            Map<String, VirtualMachine> vms = Maps.newHashMap();
            if (queryVms) {
                timer.nextPhase("build vm cache");
                buildCachedVirtualMachines(connection, newCachedVms, vms, newNodeCacheManager);
                timer.nextPhase("check support mode");
                checkSupportMode(vms.values());
            }

            // Every query above builds into fresh objects outside the lock, so only the swap is
            // guarded. Readers holding this lock see either the old set or the new set, never a
            // mix. If any query throws, the lock is never taken, ready keeps its previous value,
            // and the old cache stays in place.
            synchronized (cacheSyncLock) {
                // Collection starts only on the first successful build, because ready is set just
                // below and never cleared here.
                if (!isReady()) {
                    vCenterPerformance.startCollection();
                }
                customizedSpecs = newCustomizedSpec;
                nodeCacheManager = newNodeCacheManager;
                ready = true;
            }

            // When queryVms is false this returns an empty map, but hosts, resources and
            // customization specs are still swapped in.
            return vms;
        } finally {
            closeConnection(connection);
            timer.nextPhase("garbage collection");
            garbageCollectConnections();
            timer.done();
        }
    }

    // cleanup the connection cache
    public void cleanupConnectionCache(String instanceUuid) {

        VcConnection conn = null;
        try {
            // If no connection can be obtained, the failure is logged and nothing is removed. The
            // error is not passed on to the caller.
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            tLogger.error("Failed to cleanup the vm instanceUuid " + instanceUuid + " from the connection cache. Reason: " + error.getLocalizedMessage());
        }

        if (conn != null) {
            try {
                // A blank uuid removes nothing, but the borrowed connection is still returned in
                // the finally block.
                if (StringUtils.isNotBlank(instanceUuid)) {
                    tLogger.debug("Removing the deleted VM entry for " + instanceUuid + " from the VcConnection map (connection id = " + conn.id + ")");
                    conn.removeFromMorCache(instanceUuid);
                }
            } finally {
                closeConnection(conn);
            }
        }
    }

    public VirtualMachine queryOneVm(final String uuid) {
        return queryOneVm(uuid, null, null);
    }

}
