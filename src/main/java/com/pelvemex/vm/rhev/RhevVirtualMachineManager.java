/*
 * Connects a cached VM manager to a RHEV manager through a RhevM instance and answers inventory
 * and clone-destination queries from it. createVmSource builds the RhevM from the parsed address,
 * the credentials and the IP address provider, and stores it in the rhevm field that the other
 * methods share. The inventory getters call init() first when not connected and return null if
 * still not connected. Clone destinations are built one per cluster of each datacenter that holds
 * a matching storage domain. dumpToJson writes VMs, hosts, storage domains, clusters and
 * datacenters to separate JSON files, recording failures in .ERROR files, while many snapshot,
 * clone and revert operations throw UnsupportedOperationException.
 */
package com.pelvemex.vm.rhev;

import com.thoughtworks.xstream.XStream;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RhevVirtualMachineManager extends CachedVirtualMachineManager {
    /**
     * Single "rhev" logger, handed to the base class by both constructors and returned by
     * getLogger.
     */
    private static final Logger logger = Logger.getLogger("rhev");

    // RHEV api details
    private String addr;
    private String username;
    private String password;

    /**
     * Passed to RhevM.getInstance each time createVmSource builds the connection.
     */
    private DatastoreIpAddressProvider ipAddressProvider;
    /**
     * Null until createVmSource succeeds; getRhevVersion and the clone-destination methods test it
     * for null before use.
     */
    protected RhevM rhevm;

    /**
     * Default port handed to parseAddress by the constructor and by updateCredentials.
     */
    public static final int DEFAULT_PORT = 443;
    // 3.X version path
    public static final String DEFAULT_PATH = "/api";
    // 4.x version path
    public static final String DEFAULT_PATH_4X = "/ovirt-engine/api";

    /**
     * Output file names used by dumpToJson; each error variant is the data file name plus
     * ".ERROR", written when that section fails.
     */
    public static final String STORAGE_DOMAINS_FILENAME = "storagedomains.json";
    public static final String STORAGE_DOMAINS_ERROR_FILENAME = STORAGE_DOMAINS_FILENAME + ".ERROR";

    public static final String CLUSTERS_FILENAME = "clusters.json";
    public static final String CLUSTERS_ERROR_FILENAME = CLUSTERS_FILENAME + ".ERROR";

    public static final String DATACENTERS_FILENAME = "datacenters.json";
    public static final String DATACENTERS_ERROR_FILENAME = DATACENTERS_FILENAME + ".ERROR";

    /**
     * Written by dumpToJson when an exception other than IOException stops the whole dump.
     */
    public static final String DUMPJSON_ERROR_FILENAME = "dump.json.ERROR";

    // For testing
    public RhevVirtualMachineManager() {
        // Leaves addr, username, password and ipAddressProvider null, so createVmSource would pass
        // nulls to RhevM.getInstance.
        super(VirtualMachineManager.Type.RHEV, "UnitTestManager", false, 60, logger);
    }

    public RhevVirtualMachineManager(String addr, String username, String password, DatastoreIpAddressProvider ipAddressProvider) {
        super(VirtualMachineManager.Type.RHEV, addr, false, 30, logger);
        logger.debug("Address = " + addr);
        // Any Throwable from parseAddress is logged and the raw string is kept as the address, so
        // construction never fails on a malformed address.
        try {
            this.addr = parseAddress(addr, DEFAULT_PORT, "");
        } catch (Throwable e) {
            logException(e);
            this.addr = addr;
        }
        this.username = username;
        this.password = password;
        this.ipAddressProvider = ipAddressProvider;
        // Only crash-consistent snapshots are advertised; getSupportedSnapshotConsistencyTypes
        // returns this same list.
        this.supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
    }

    @Override
    protected BaseDiskFinder getBaseDiskFinder() {
        // No linked-clone callback is supplied to the disk finder.
        return new BaseDiskFinder((BaseDiskFinder.LinkedCloneCallback) null);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected VmSource createVmSource() throws RefreshError {
        // A null RhevM is turned into an exception so the caller always sees a RefreshError rather
        // than a null source.
        try {
            rhevm = RhevM.getInstance(addr, username, password, this, ipAddressProvider);
            if (rhevm == null) {
                throw new Exception("rhevm is null - check disk space on the rhevm");
            }
        } catch (Exception e) {
            // A RefreshError is rethrown unchanged; any other exception is wrapped keeping only
            // its message, so its stack trace is lost.
            if (e instanceof RefreshError) {
                logger.debug("Getting RhevM Instance failed " + e);
                throw (RefreshError) e;
            } else {
                throw new RefreshError(e.getMessage());
            }
        }
        return rhevm;
    }

    // Get RhevVersion to ascertain if we are working with Version 3.X or Version 4.X RHEV servers.
    public RhevVersion getRhevVersion() {
        // OTHER is returned before the first successful createVmSource, so callers cannot tell 3.x
        // from 4.x until connected.
        if (rhevm != null) {
            return rhevm.getRhevVersion();
        } else {
            // Fall back in case we cannot get to RHEV.
            return RhevVersion.OTHER;
        }
    }

    /**
     * Base class method exposed to update RHEV server ip address, credentials. Assumes new values can be used to establish a successful connection.
     */
    @Override
    public void updateCredentials(String host, String username, String password) throws RefreshError {
        // Same fallback as the constructor: a parse failure keeps the raw host string.
        try {
            this.addr = parseAddress(host, DEFAULT_PORT, "");
        } catch (Throwable e) {
            logException(e);
            this.addr = host;
        }
        this.username = username;
        this.password = password;
        // The fields are set before super.init() so that the re-initialisation runs with the new
        // host and credentials.
        super.init();
    }

    public void logException(Throwable e) {
        // Logs at warn level with the full backtrace from Log.backtrace.
        logger.warn(String.format("Rhev exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    public VirtualMachine getVm(String uuid) throws IncompleteVmException, RefreshError {
        // Connects lazily; init() may throw RefreshError, which propagates to the caller.
        if (!isConnected()) {
            init();
        }

        // Checked again because init() can return without a connection; the failure is then logged
        // at most hourly through LogThrottler and null is returned instead of throwing.
        if (isConnected()) {
            return rhevm.virtualMachine(uuid);
        } else {
            LogThrottler.logHourly(Log.Message.UI_GET_RHEVM_INFORMATION_FAILED, "RhevM instance: " + addr + " is null.");
            return null;
        }
    }

    public Map<String, RhevStorageDomain> getDomains() throws RefreshError {
        if (!isConnected()) {
            init();
        }

        if (isConnected()) {
            return rhevm.getDomains(null);
        } else {
            LogThrottler.logHourly(Log.Message.UI_GET_RHEVM_INFORMATION_FAILED, "RhevM instance: " + addr + " is null.");
            return null;
        }
    }

    public Map<String, RhevCluster> getClusters() throws RefreshError {
        if (!isConnected()) {
            init();
        }

        if (isConnected()) {
            return rhevm.getClusters(null);
        } else {
            LogThrottler.logHourly(Log.Message.UI_GET_RHEVM_INFORMATION_FAILED, "RhevM instance: " + addr + " is null.");
            return null;
        }
    }

    public Map<String, RhevHost> getHosts() throws RefreshError {
        if (!isConnected()) {
            init();
        }

        if (isConnected()) {
            return rhevm.getHosts();
        } else {
            LogThrottler.logHourly(Log.Message.UI_GET_RHEVM_INFORMATION_FAILED, "RhevM instance: " + addr + " is null.");
            return null;
        }
    }

    public RhevM getRhevM() {
        return this.rhevm;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    @Override
    public synchronized List<CloneDest> getCloneDestinations(String managerName, String storageDomainId) {
        List<CloneDest> result = new ArrayList<CloneDest>();

        // Unlike the getters, no init() is attempted here; without a RhevM the list is empty.
        if (rhevm != null) {
            // A set so that several storage domains in one datacenter yield that datacenter's
            // clusters only once, e.g. domains in datacenters A, A and B give {A, B}.
            Set<String> dataCenterIds = new HashSet<String>();
            try {
                Map<String, RhevStorageDomain> domains = rhevm.getDomains(null);
                // A blank id selects the datacenters of every domain; an unknown id returns the
                // empty list straight away.
                if (StringUtils.isBlank(storageDomainId)) {
                    for (RhevStorageDomain domain : domains.values()) {
                        dataCenterIds.add(domain.datacenterId());
                    }
                } else {
                    RhevStorageDomain domain = domains.get(storageDomainId);
                    if (domain == null) {
                        return result;
                    }
                    dataCenterIds.add(domain.datacenterId());
                }

                for (String datacenterId : dataCenterIds) {
                    Collection<RhevCluster> clusters = rhevm.getClusters(datacenterId).values();
                    for(RhevCluster cluster: clusters) {
                        // Each cluster gets its own destination whose storage map lists every
                        // domain of that datacenter, not only the requested one.
                        CloneDest dest = new CloneDest(managerName,
                                Utils.getStorageDomains(domains.values(), datacenterId), null,
                                cluster.id(), cluster.name(), cluster.path(),
                                VirtualNode.Type.ClusterComputeResource, VirtualMachineManager.Type.RHEV, false);
                        result.add(dest);
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to retrieve RHEV cluster information.");
                logException(e);
            }
        }
        return result;
    }

    @Override
    public synchronized CloneDest getPreferredCloneDestination(String vmUuid, String storageDomainId) {
        if (rhevm != null) {
            try {

                // Built before the VM lookup so the VM's cluster can be matched against the
                // candidate list.
                List<CloneDest> cloneDests = getCloneDestinations(this.managerName(), storageDomainId);

                // The cast expects RhevM to return a RhevVirtualMachine; a ClassCastException
                // lands in the catch below and yields null.
                RhevVirtualMachine vm = (RhevVirtualMachine) rhevm.virtualMachine(vmUuid);
                if (vm == null || vm.getCluster() == null) {
                    return null;
                }

                RhevCluster cluster = vm.getCluster();
                // Matches by cluster id; if the VM's cluster is not among the candidates (e.g. not
                // in the requested domain's datacenter) the result is null.
                for (CloneDest cloneDest : cloneDests) {
                    if (cloneDest.getId().equals(cluster.id())) {
                        return cloneDest;
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to retrieve VM information.");
                logException(e);
            }
        }
        return null;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        // Goes through getDomains, so it may trigger init(); a null map or any exception leaves
        // the list empty.
        List<Datastore> ret = new ArrayList<Datastore>();
        try {
            Map<String, RhevStorageDomain> storageDomains = getDomains();
            if (storageDomains != null) {
                for (RhevStorageDomain domain : storageDomains.values()) {
                    ret.add(domain);
                }
            }
        } catch (Exception e) {
            logger.info("Failed to retrieve StorageDomains information.");
            logException(e);
        }
        return ret;
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        // Blank or null names return null without contacting RHEV.
        if (StringUtils.isBlank(dsName)) {
            return null;
        }
        try {
            // getDomains returns null when not connected; iterating it then throws, which the
            // catch below logs before returning null.
            Map<String, RhevStorageDomain> storageDomains = getDomains();
            for (RhevStorageDomain domain : storageDomains.values()) {
                // Exact, case-sensitive name match; the first domain with that name in map order
                // wins.
                if (domain.getName().equals(dsName)) {
                    // Returns a new DatastoreCacheObj built from the domain's fields rather than
                    // the domain object itself.
                    return new DatastoreCacheObj(domain.getName(), null, domain.getId(), Boolean.valueOf(true),
                            domain.getIpAddress(), domain.getMountDirectory(), null, domain.isOnAppliance(), null);
                }
            }
            return null;
        } catch (Exception e) {
            logger.info("Failed to retrieve StorageDomains information.");
            logException(e);
        }
        return null;
    }

    static class Utils {
        /**
         * Builds an id-to-name map of storage domains; a blank datacenterId keeps every domain,
         * otherwise only domains whose datacenterId equals it.
         */
        public static Map<String, String> getStorageDomains(Collection<RhevStorageDomain> storageDomains,
                String datacenterId) {
            Map<String, String> domainMap = new HashMap<String, String>();
            for (RhevStorageDomain domain : storageDomains) {
                if (StringUtils.isBlank(datacenterId) || datacenterId.equals(domain.datacenterId())) {
                    domainMap.put(domain.getId(), domain.getName());
                }
            }
            return domainMap;
        }
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
        // Not supported for RHEV; this and the other unsupported operations below throw without
        // touching RHEV.
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds,
            CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        // (Ab)use XStream to generate a JSON dump.
        final XStream stream = Util.createXStreamForJsonDump();

        // Aliases replace the fully qualified class names in the output, and the VM "name" field
        // is written as "_name".
        stream.alias("vmfile", RhevVirtualMachineFile.class);
        stream.alias("vdisk", RhevVirtualDisk.class);
        stream.alias("vm", RhevVirtualMachine.class);
        stream.aliasField("_name", RhevVirtualMachine.class, "name");

        FileOutputStream out = null;
        try {
            // Each section has its own try, so an IOException in one writes that section's .ERROR
            // file and the next section still runs.
            try {
                File vmFile = new File(outputDirectory, "vms.json");
                out = new FileOutputStream(vmFile);

                // Dump all VMs to a json file.
                Collection<VirtualMachine> vms = allVirtualMachines();
                for (VirtualMachine v : vms) {
                    // Each object is written separately with a newline after it, rather than as
                    // one JSON array.
                    stream.toXML(v, out);
                    out.write('\n');
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                // If writing this .ERROR file itself throws, the IOException reaches the outer
                // catch and dump.json.ERROR is written instead.
                FileWriter fw = new FileWriter(new File(outputDirectory, "vms.json" + ".ERROR"));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                    // Only the VM section records a failed close in its .ERROR file; the other
                    // sections just log it.
                    FileWriter fw = new FileWriter(new File(outputDirectory, "vms.json" + ".ERROR"));
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                    fw.close();
                }
                // Reset so that if the next FileOutputStream constructor throws, the following
                // finally does not close this already closed stream again.
                out = null;
            }

            // Dump hosts to a json file.
            try {
                File outFile = new File(outputDirectory, "hosts.json");
                out = new FileOutputStream(outFile);

                // Uses rhevm directly without init(); a RuntimeException here is not an
                // IOException, so it goes to the outer catch and skips the remaining sections.
                Map<String, RhevHost> hosts = rhevm.getHosts();
                if (hosts != null) {
                    for (RhevHost h : hosts.values()) {
                        stream.toXML(h, out);
                        out.write('\n');
                    }
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory, "hosts.json" + ".ERROR"));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
                out = null;
            }

            // Dump datastores to a json file.
            try {
                File datastoreFile = new File(outputDirectory, STORAGE_DOMAINS_FILENAME);
                out = new FileOutputStream(datastoreFile);

                Map<String, RhevStorageDomain> domains = rhevm.getDomains("");
                if (domains != null) {
                    for (RhevStorageDomain d : domains.values()) {
                        stream.toXML(d, out);
                        out.write('\n');
                    }
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory, STORAGE_DOMAINS_ERROR_FILENAME));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
                out = null;
            }

            // Dump clusters to a json file.
            try {
                File outFile = new File(outputDirectory, CLUSTERS_FILENAME);
                out = new FileOutputStream(outFile);
                // A null clusters map would throw a RuntimeException, ending the dump through the
                // outer catch.
                Map<String, RhevCluster> clusters = rhevm.getClusters("");
                for (RhevCluster c : clusters.values()) {
                    stream.toXML(c, out);
                    out.write('\n');
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory, CLUSTERS_ERROR_FILENAME));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
                out = null;
            }

            // Dump datacenters to a json file.
            try {
                File outFile = new File(outputDirectory, DATACENTERS_FILENAME);
                out = new FileOutputStream(outFile);
                Map<String, RhevDatacenter> datacenters = rhevm.getDatacenters();
                for (RhevDatacenter c : datacenters.values()) {
                    stream.toXML(c, out);
                    out.write('\n');
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory, DATACENTERS_ERROR_FILENAME));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
            }
        } catch (Exception e) {
            // Reached by any non-IO exception from a section or by a failed .ERROR write; later
            // sections are not dumped.
            FileWriter fw = new FileWriter(new File(outputDirectory, DUMPJSON_ERROR_FILENAME));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }
    }

    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return false;
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return new ArrayList<String>();
    }

    @Override
    public synchronized List<CloneDest> getCloneDestinations(String managerName) {
        // An empty domain id takes the blank branch, so clusters of every datacenter holding a
        // domain are listed.
        return getCloneDestinations(managerName, "");
    }

    @Override
    public synchronized CloneDest getPreferredCloneDestination(String vmUuid) {
        // Empty domain id, so the candidate destinations span all datacenters before matching the
        // VM's cluster.
        return getPreferredCloneDestination(vmUuid, "");
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.RHEV;
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return new ArrayList<VirtualDisk>();
    }

    @Override
    public String getHypervisorUuid() {
        // No hypervisor UUID is tracked; the setter below throws.
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // Returns null rather than an empty collection, unlike getSharedDisks and
        // getUnAttachedVolumes.
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return null;
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        return Collections.emptyList();
    }
}
