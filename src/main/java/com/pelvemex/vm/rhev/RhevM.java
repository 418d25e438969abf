/*
 * Talks to a RHEV-M / oVirt manager and supplies its VM inventory to CachedVirtualMachineManager.
 * getInstance first probes the manager's version at the /ovirt-engine/api path and maps it through
 * computeRhevVersion. Only a RHEV40 result yields an instance, a RhevM40; any other result throws.
 * Subclasses supply the REST calls for domains, hosts, clusters, VMs, stats, OVF and permissions.
 * This class fixes their order: allVirtualMachines and virtualMachine fetch domains, then hosts,
 * then clusters, then VMs, time each phase, send every failure through handleRhevException and
 * record the result in the shared fileOwnerMap.
 */
package com.pelvemex.vm.rhev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.FileOwnerMap;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

public abstract class RhevM implements CachedVirtualMachineManager.VmSource {
    protected static final Logger logger = Logger.getLogger("rhev");
    protected static final PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("rhev");

    static final int StartDomainQueries = 200;
    static final int diskIoSizeKb = 8;

    /**
     * timeouts in msecs for various rest api calls
     */
    protected static final int RHEVM_CONNECTION_TIME_OUT_IN_MS = Constants.getAsInt("rhevm.connection.timeout.ms", 120 * 1000);
    /**
     * Connect timeout used only by the version probe in findRhevManagerVersion; the instance that
     * getInstance builds uses RHEVM_CONNECTION_TIME_OUT_IN_MS instead.
     */
    protected static final int RHEVM_TEST_CONNECTION_TIME_OUT_IN_MS = Constants.getAsInt("rhevm.test.connection.timeout.ms", 120 * 1000);
    /**
     * Socket read timeout shared by the version probe and by the RhevM40 instance; it defaults to
     * 90 seconds, below the 120-second connect defaults.
     */
    protected static final int RHEVM_SOCKET_TIME_OUT_IN_MS = Constants.getAsInt("rhem.socket.timeout.ms", 90 * 1000);

    /**
     * Property to enable/disable all operations involving VM permissions
     */
    public static final boolean RHEVM_ENABLE_PERMISSIONS_OPERATIONS
            = Constants.getAsBoolean("com.pelvemex.vm.rhem.enable.permission.operations", true);

    /**
     * RHEVM returns the VM data in pages and this is a limit on maximum number of VMs per page
     */
    public static final int RHEVM_MAX_VM_PER_PAGE = Constants.getAsInt("com.pelvemex.rhevm.max.vms.per.page", 100);
    /**
     * Message templates with %s placeholders: the create template has two, in the order session
     * then manager, and the destroy template has one, for the session.
     */
    public static String RHEV_CREATE_SESSION_LOG = "Created session %s with RhevM %s";
    public static String RHEV_DESTROY_SESSION_LOG = "Closing session %s with RhevM";
    protected DatastoreIpAddressProvider ipAddressProvider;
    /**
     * Dereferenced without a null check in allVirtualMachines and virtualMachine, so it must be
     * assigned before either of them runs.
     */
    protected FileOwnerMap fileOwnerMap;
    /**
     * Owning manager. It supplies the name used in log and timer labels, logs exceptions in
     * handleRhevException, is attached to each ConnectionError and is passed down to the subclass
     * VM builders.
     */
    RhevVirtualMachineManager manager;

    /**
     * Two steps. First the version is probed with the test timeouts, and a probe failure or a null
     * version becomes a ProcessingError wrapping the cause. Then the version is mapped, and only
     * RHEV40 produces an instance, built against the same /ovirt-engine/api path with the regular
     * connection timeout. OTHER ends in UnsupportedOperationException after an error log.
     */
    public static RhevM getInstance(String addr, String user, String password, RhevVirtualMachineManager manager,
                                    DatastoreIpAddressProvider ipAddressProvider)
            throws Exception, VirtualMachineManager.RefreshError {
        String fullVersionOfRhevManager = null;
        try {
            fullVersionOfRhevManager = findRhevManagerVersion(addr, user, password);
            logger.info("fullVersionOfRhevManager =" + fullVersionOfRhevManager);
            if (fullVersionOfRhevManager == null) {
                throw new Exception("RHEV-M version is null");
            }
        } catch (Exception e) {
            throw new VirtualMachineManager.ProcessingError("Cannot find the version of RHEV-M", e);
        }
        RhevVersion myRhevVersion = computeRhevVersion(fullVersionOfRhevManager);

        if (RhevVersion.RHEV40 == myRhevVersion) {
            logger.info("RHEV-M 4.0 version found");
            String uri4x = RhevVirtualMachineManager.parseAddress(addr, RhevVirtualMachineManager.DEFAULT_PORT, "/ovirt-engine/api");
            return new RhevM40(uri4x, user, password, manager, ipAddressProvider, RhevVersion.RHEV40,
                    RHEVM_CONNECTION_TIME_OUT_IN_MS, RHEVM_SOCKET_TIME_OUT_IN_MS);
        }

        logger.error("Unsupported RHEV version " + myRhevVersion);
        throw new UnsupportedOperationException("Unsupported RHEV version " + myRhevVersion);
    }

    /**
     * Assertions only run when enabled; without them a null argument fails with
     * NullPointerException at the first startsWith.
     */
    public static RhevVersion computeRhevVersion(String fullVersionOfRhevManager) {
        logger.info("fullVersionOfRhevManager = " + fullVersionOfRhevManager);
        assert fullVersionOfRhevManager != null : "fullVersionOfRhevManager is null";

        // Prefix matching: "4.1.x", "4.2.x" and "4.3.x" all map to RHEV40, while "4.0.5" falls
        // through every check and returns OTHER.
        if (fullVersionOfRhevManager.startsWith("4.1")) {
            logger.info("Using RHEV40");
            return RhevVersion.RHEV40;
        }

        if (fullVersionOfRhevManager.startsWith("4.2")) {
            logger.info("Using RHEV40");
            return RhevVersion.RHEV40;
        }

        if (fullVersionOfRhevManager.startsWith("4.3")) {
            logger.info("Using RHEV40");
            return RhevVersion.RHEV40;
        }

        // Plain String ordering, character by character: "4.4.1" and "5.0" sort after "4.3". They
        // map to RHEV40 only when the experimental property is true; that property is read anew on
        // every call.
        if (fullVersionOfRhevManager.compareTo("4.3") > 0) {
            logger.warn("fullVersionOfRhevManager is higher than the supported version");
            boolean supportExperimentalRhevVersions = Constants.getAsBoolean("pelvemex.rhev.experimental.version.supported",
                    false);
            if (supportExperimentalRhevVersions) {
                logger.info("Using RHEV40");
                return RhevVersion.RHEV40;
            }
        }
        logger.debug("Unsupported version: " + fullVersionOfRhevManager);
        return RhevVersion.OTHER;
    }

    public abstract RhevVersion getRhevVersion();

    /**
     * Always probes the 4.x API path. Any exception from the probe is only logged at debug level
     * and swallowed. The finally block then throws a generic not-found exception whenever no
     * version was read, whether the probe failed, returned null info or returned a null version.
     */
    public static String findRhevManagerVersion(String addr, String user, String password) throws Exception {
        logger.debug("addr=" + addr);
        String fullVersion = null;
        try
        {
            String uri4x = RhevVirtualMachineManager.parseAddress(addr, RhevVirtualMachineManager.DEFAULT_PORT, "/ovirt-engine/api");
            logger.debug("uri for 4.X= " + uri4x);
            RhevProductInfo rhevProduct = RhevM40.getRhevProductInfo(uri4x, user, password,
                RHEVM_TEST_CONNECTION_TIME_OUT_IN_MS, RHEVM_SOCKET_TIME_OUT_IN_MS);
            if (rhevProduct != null) {
                fullVersion = rhevProduct.getVcVersion();
            }
        } catch (Exception e) {
            logger.debug("Exception getting RHEV version:" + e.getMessage());
        } finally {
            if (fullVersion == null) {
                throw new Exception("Fatal Error:RHEV-M not found");
            }
        }
        return fullVersion;
    }

    public boolean isSupportedRhevManagerVersion(String fullVersion) {
        // Returns false for every input in this class.
        return false;
    }

    /**
     * logs the RHEV exception and rethrows it as the matching refresh error type
     */
    protected void handleRhevException(Exception e, String context) throws VirtualMachineManager.RefreshError {
        // Logs through the manager before classifying, so each failure is recorded even when it is
        // rethrown unchanged. No branch returns normally: every path ends in a throw.
        manager.logException(e);
        String msg = "Exception while " + context + ": " + e.getMessage();
        // Errors already in the refresh hierarchy pass through untouched, so their specific type
        // survives a second trip through this method.
        if (e instanceof VirtualMachineManager.RefreshError) {
            throw (VirtualMachineManager.RefreshError) e;
        }
        // Protocol failures and unreachable hosts are reported as ConnectionError, the same way as
        // an HTTP 404.
        if (e instanceof ClientProtocolException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        }
        if (e instanceof NoRouteToHostException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        }

        // getStatusCode returns null in this class, so without a subclass override every remaining
        // exception becomes a ProcessingError. With an override, 404 gives ConnectionError and 401
        // gives InvalidCredentials, while any other code, for example 500, gives ProcessingError.
        Integer statusCode = getStatusCode(e);
        if (statusCode != null) {
            if (statusCode == 404) {
                throw new VirtualMachineManager.ConnectionError(manager, msg);
            }
            if (statusCode == 401) {
                throw new VirtualMachineManager.InvalidCredentials(msg);
            }
            throw new VirtualMachineManager.ProcessingError(msg, e);
        }

        throw new VirtualMachineManager.ProcessingError(msg, e);
    }

    /**
     * Builds the list of all the VMs managed by RHEV-M/ OVIRT.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachines() throws VirtualMachineManager.RefreshError {
        logger.debug("allVirtualMachines(manager = " + manager.managerName() + ")");

        Collection<VirtualMachine> vms = null;
        Map<String, RhevStorageDomain> domains = null;
        Map<String, RhevHost> hosts = null;
        Map<String, RhevCluster> clusters = null;
        // Each nextPhase call starts a named phase; done in the finally block closes the last
        // phase on success, on the early return and on failure.
        PhaseTimer phaseTimer = new PhaseTimer(logger, "All Virtual Machines on " + manager.managerName());

        try {
            phaseTimer.nextPhase("Get Domains");
            domains = getDomains(null);
            tlogger.debug5(domains);
            // With no storage domains it returns an empty list early, skipping the hosts, clusters
            // and VM fetches and the fileOwnerMap update.
            if (domains.isEmpty()) {
                logger.info(manager.managerName() + " has no storage domains on the appliance");
                return new ArrayList<>();
            }

            phaseTimer.nextPhase("Get Hosts");
            hosts = getHosts();
            tlogger.debug5(hosts);
            phaseTimer.nextPhase("Get Clusters");
            clusters = getClusters(null);
            tlogger.debug5(clusters);

            phaseTimer.nextPhase("Get VMs");
            vms = getVms(domains, clusters, hosts, manager);
            tlogger.debug5(vms);
        } catch (Exception e) {
            // handleRhevException always throws, so execution reaches the lines after this try
            // only when every fetch succeeded.
            handleRhevException(e, "getting all vms");
        } finally {
            phaseTimer.done();
        }

        // This vm count is used only for logging/debugging.
        if (vms != null) {
            logger.debug("Regular VM list size = " + vms.size());
        }
        // Hands the complete list to fileOwnerMap; virtualMachine, by contrast, passes a single VM
        // through updateNewVm.
        fileOwnerMap.createMapUpdateVms(vms);

        return vms;
    }

    /**
     * Picks a single owner for a file shared by several VMs. The VM whose Pelvemex UUID sorts first
     * lexicographically wins. The result is therefore the same whatever order the VMs are visited
     * in.
     */
    static class DiskComparator implements FileOwnerMap.Comparator {
        @Override
        public boolean newVmPreferredOwner(VirtualMachine newVm, VirtualMachine currentOwner,
                                           VirtualMachineFile file) {
            // Strict less-than: a new VM "a1" beats a current owner "b2" and returns true, but
            // identical UUIDs return false, so the current owner stays.
            return newVm.getPelvemexUuid().compareTo(currentOwner.getPelvemexUuid()) < 0;
        }
    }

    /**
     * Creates the VM objects for the given domains, clusters and hosts.
     *
     * @throws VirtualMachineManager.RefreshError
     */
    protected abstract List<VirtualMachine> getVms(Map<String, RhevStorageDomain> domains, Map<String, RhevCluster> clusters,
                                          Map<String, RhevHost> hosts, RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError;

    protected abstract List<VirtualMachine> getTemplates(Map<String, RhevStorageDomain> domains, Map<String, RhevHost> hosts,
            RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError;

    /**
     * May return null; virtualMachine then returns null without touching fileOwnerMap.
     */
    protected abstract VirtualMachine getVm(String uuid, Map<String, RhevStorageDomain> domains, Map<String, RhevCluster> clusters,
                                   Map<String, RhevHost> hosts, RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError;

    protected abstract List<? extends DiskInfo> getDisks();

    @Override
    public VirtualMachine virtualMachine(String uuid) throws VirtualMachineManager.RefreshError {
        PhaseTimer phaseTimer = new PhaseTimer(logger, "Get Virtual Machine " + uuid);
        try {
            try {
                // Runs the same four fetches as allVirtualMachines but has no empty-domains
                // shortcut, so a manager with no domains is still asked for the VM.
                phaseTimer.nextPhase("Get Domains");
                Map<String, RhevStorageDomain> domains = getDomains(null);
                phaseTimer.nextPhase("Get Hosts");
                Map<String, RhevHost> hosts = getHosts();
                phaseTimer.nextPhase("Get Clusters");
                Map<String, RhevCluster> clusters = getClusters(null);

                phaseTimer.nextPhase("Get VM");
                VirtualMachine vm = getVm(uuid, domains, clusters, hosts, manager);
                if (vm != null) {
                    fileOwnerMap.updateNewVm(vm);
                }

                return vm;
            } catch (Exception e) {
                handleRhevException(e, "getting a vm");
            }
        } finally {
            phaseTimer.done();
        }

        // Reached only formally: handleRhevException throws on every path, but Java still requires
        // a non-void method to end in a return or a throw.
        return null;
    }

    /**
     * Hook for subclasses to pull an HTTP status out of an exception; null means no status is
     * known, and handleRhevException then falls back to ProcessingError.
     */
    protected Integer getStatusCode(Exception e) {
        return null;
    }

    public String getConfigurationAsOvf(RhevVirtualMachine vm) throws Exception
    {
        assert (vm != null): "RhevM vm is null.";

        // An empty or null basic OVF is fatal and throws below. Otherwise permissions are added
        // only when the property is on and at least one permission exists. A failure while
        // fetching or merging them, including a RhevException from RhevMHelper, is logged through
        // LogThrottler.logDaily, and the basic OVF is returned unchanged.
        String basicConfigOvf = getBasicConfigurationAsOvf(vm);
        if (StringUtils.isNotEmpty(basicConfigOvf))
        {
            if (RHEVM_ENABLE_PERMISSIONS_OPERATIONS)
            {
                try
                {
                    List<RhevVmPermission> permissions = getPermissions(vm);
                    if (CollectionUtils.isNotEmpty(permissions))
                    {
                        return RhevMHelper.populatePermissionsToOVF(basicConfigOvf, permissions);
                    }
                }
                catch (Throwable e)
                {
                    logger.info("RhevM: Get Rhev VM " + vm.name() + " permissions failed.");
                    LogThrottler.logDaily(Log.Message.RHEVM_FETCH_PERMISSIONS_FROM_VM_FAILED, vm.name(), e.getMessage());
                }
            }
        }
        else
        {
            throw new Exception("Failed to get OVF of Rhev Virtual Machine - " + vm.name());
        }

        return basicConfigOvf;
    }

    /**
     * Has no effect in this class unless a subclass overrides it.
     */
    @Override
    public void refreshAllStats() throws VirtualMachineManager.RefreshError {
    }

    /**
     * Both callers in this class pass null for datacenterId.
     */
    abstract public Map<String, RhevStorageDomain> getDomains(String datacenterId) throws VirtualMachineManager.RefreshError;

    abstract public Map<String, RhevDatacenter> getDatacenters() throws VirtualMachineManager.RefreshError;

    abstract public Map<String, RhevHost> getHosts() throws VirtualMachineManager.RefreshError;

    abstract public Map<String, RhevCluster> getClusters(String datacenterId) throws VirtualMachineManager.RefreshError;

    @Override
    abstract public VirtualMachine.VmStats getVmStats(String vmId) throws VirtualMachineManager.RefreshError;

    @Override
    abstract public VirtualDisk.DiskStats getDiskStats(String vmId, String diskId) throws VirtualMachineManager.RefreshError;

    abstract public String getBasicConfigurationAsOvf(RhevVirtualMachine vm) throws Exception;

    protected abstract List<RhevVmPermission> getPermissions(RhevVirtualMachine vm) throws RhevException;

    abstract public Object getApi() throws RhevException;

    /**
     * Non-static inner class, so an instance can only be created through an enclosing RhevM
     * instance.
     */
    public abstract class VmInfo {
        public String name;
        public String uuid;
        public String hostName;
        public RhevCluster cluster;
        public List<RhevStorageDomain> storageDomains;
        public String powerState;
        /** Does this VM has rhev snapshots. */
        public boolean hasRhevSnapshots;
        public String typeDescription;
        public String rep;
        public boolean template;
        public SupportMode supportMode;

        public abstract Object getVm();

        /**
         * Returns null rather than an empty list unless it is overridden, so callers must handle
         * null.
         */
        public List<?> getDisks() {
            return null;
        }

        @Override
        public String toString() {
            // Builds a fresh Gson on every call, using the depth-aware adapter factory with
            // argument 3 and the password-skipping exclusion strategy, then serializes this
            // object's fields to JSON.
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(
                    new DepthAwareGsonTypeAdapterFactory(3)).addSerializationExclusionStrategy(
                    new SkipPasswordsSerializationStrategy()).create();
            return gson.toJson(this);
        }
    }

    /**
     * Per-disk holder in the same style as VmInfo and also non-static; files, dataFiles and
     * configFiles are separate lists, and domain refers to the storage domain object.
     */
    public abstract class DiskInfo {
        public String uuid;
        public String label;
        public String displayPath;
        public String typeDescription;
        public List<VirtualMachineFile> files;
        public List<VirtualMachineFile> dataFiles;
        public List<VirtualMachineFile> configFiles;
        public RhevStorageDomain domain;

        public abstract Object getDisk();

        @Override
        public String toString() {
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(
                    new DepthAwareGsonTypeAdapterFactory(3)).addSerializationExclusionStrategy(
                    new SkipPasswordsSerializationStrategy()).create();
            return gson.toJson(this);
        }
    }

    public boolean isActive(String in) {
        // Matching ignores case, so "ACTIVE" and "Active" both count, while null and "" give
        // false.
        if (StringUtils.isEmpty(in)) {
            return false;
        }
        return "active".equalsIgnoreCase(in);
    }

    public boolean isNfs(String in) {
        // Same rule as isActive for the value "nfs": "NFS" matches, null and "" do not.
        if (StringUtils.isEmpty(in)) {
            return false;
        }
        return "nfs".equalsIgnoreCase(in);
    }
}
