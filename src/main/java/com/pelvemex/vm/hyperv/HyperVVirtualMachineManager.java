/*
 * Manages one Hyper-V host for the cached VM manager: it normalises the host address into a URL,
 * builds a HyperVmSource that reads VMs through a WMI wrapper, and presents SMB shares as
 * datastores and clone destinations. Datastores come from the file-share service's SMB real-store
 * shares, each paired with every CIFS service principal name, and both clone-destination lookups
 * filter that list. Checkpoint, relocate, status and cancel calls go through the WMI wrapper of
 * hypervm and turn its exceptions into manager exceptions. dumpToJson writes diagnostic files,
 * with host and PowerShell reports only on the HA primary. The static baseDiskFinder and the
 * computeNodes cache are state kept between calls.
 */
package com.pelvemex.vm.hyperv;

import com.thoughtworks.xstream.XStream;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.FileShareService;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareList;
import com.pelvemex.ipc.generated.FileShareType;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.pelvemex.vm.hyperv.model.HyperVConfig;
import com.pelvemex.vm.hyperv.wmiwrapper.ImporterTask;
import com.pelvemex.vm.hyperv.wmiwrapper.ProductInfo;
import com.pelvemex.vm.hyperv.wmiwrapper.VM;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;
import com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt.HostManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HyperVVirtualMachineManager extends CachedVirtualMachineManager {

    private static final Logger logger = Logger.getLogger("hyperv");

    /*
     * Amount of time (seconds) between polling HyperV stats (cpu, latency, etc).
     */
    private static final int HYPERV_POLLING_STATS_INTERVAL_IN_SEC = Constants.getAsInt(
            "pelvemex.vm.hyperv.polling.stats.interval.in.sec", 60);

    /**
     * Static, so it is shared by every manager instance; the outer and inner maps are concurrent,
     * but compound updates across both levels rely on lockRsvdVMs.
     */
    public static Map<String, ConcurrentHashMap<String, VM>> rsvdDiskToVM = new ConcurrentHashMap<>();
    // Lock for above structure.
    public static final Object lockRsvdVMs = new Object();

    /**
     * Filled by getHyperVHost, which replaces it with a new one-element list each time it
     * succeeds; getComputeHosts fills it on first use.
     */
    private Collection<ComputeResource> computeNodes = new ArrayList<ComputeResource>();

    /**
     * Passes a null address to the cached manager and sets neither addr nor simpleAddress, so
     * those stay null until set.
     */
    protected HyperVVirtualMachineManager() {
        super(VirtualMachineManager.Type.HYPERV, null, false, HYPERV_POLLING_STATS_INTERVAL_IN_SEC, logger);
    }

    /**
     * Production path: no credentials, so the asserts in the full constructor hold.
     */
    public HyperVVirtualMachineManager(String addr) {
        this(addr, null, null, false);
    }

    public HyperVVirtualMachineManager(String addr, String username, String password, boolean unitTestOnly) {
        super(VirtualMachineManager.Type.HYPERV, addr, false, HYPERV_POLLING_STATS_INTERVAL_IN_SEC, logger);

        // Kept exactly as given, because clone destinations and the host name use this form rather
        // than the normalised URL.
        simpleAddress = addr;
        try {
            // A malformed or null address becomes IllegalArgumentException; any other failure is
            // logged and the raw string is kept as addr.
            this.addr = parseAddress(addr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed hypervisor address: " + addr);
        } catch (Throwable e) {
            WMIWrapper.logException("HyperVVirtualMachineManager", e);
            this.addr = addr;
        }

        // Credentials are stored only for unit tests; createVmSource reads unitTestOnly, username
        // and password to choose which HyperVmSource constructor to use.
        if (unitTestOnly) {
            this.username = username;
            this.password = password;
            this.unitTestOnly = true;
        } else {
            assert (username == null) : "HyperVVirtualMachineManager username should be null!";
            assert (password == null) : "HyperVVirtualMachineManager password should be null!";
        }

        /*
         * Initialize the cached manager; failures here are ignored.
         */
        try {
            super.init();
        } catch (Throwable t) {
        }

        // Both crash-consistent and VM-consistent snapshots are reported by
        // getSupportedSnapshotConsistencyTypes.
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.VM_CONSISTENT);
    }

    /**
     * Static and shared by all instances, so each manager clears its own hypervisor files in it
     * before use and on release.
     */
    private static HyperVBaseDiskFinder baseDiskFinder = new HyperVBaseDiskFinder(
            new HyperVAddLinkedCloneToList());

    /**
     * Used when the address has no explicit port; 5985 is the standard WinRM HTTP port.
     */
    private static final int DefaultPort = 5985;

    /**
     * Output and error file names for dumpToJson; each ERROR name is passed to
     * handleDumpJsonFailure when the matching section fails.
     */
    public static final String HYPERV_INFO_FILENAME = "hyperv-info.json";
    public static final String HYPERV_HOSTS_FILENAME = "hosts.json";
    public static final String HYPERV_INFO_ERROR_FILENAME = HYPERV_INFO_FILENAME + ".ERROR";

    public static final String HYPERV_SUPPORTABILITY_FILENAME = "hyperv-supportability.json";
    public static final String HYPERV_SUPPORTABILITY_ERROR_FILENAME = HYPERV_SUPPORTABILITY_FILENAME + ".ERROR";

    public static final String HYPERV_EVENTS_FILENAME = "hyperv-events.json";
    public static final String HYPERV_EVENTS_ERROR_FILENAME = HYPERV_EVENTS_FILENAME + ".ERROR";

    public static final String VMS_FILESNAME = "vms.json";
    public static final String VMS_ERROR_FILESNAME = VMS_FILESNAME + ".ERROR";

    @Override
    protected BaseDiskFinder getBaseDiskFinder() {
        // Clears this host's hypervisor files from the shared finder on every call, so the caller
        // starts from an empty set for this manager.
        baseDiskFinder.clearHypervisorFiles(this);
        return baseDiskFinder;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    public static String parseAddress(final String addr) throws MalformedURLException {

        if (addr == null) {
            throw new MalformedURLException("Hypervisor address is null");
        }

        String addrWithProtocol = addr;
        if (!addr.startsWith("http://") && !addr.startsWith("https://")) {
            addrWithProtocol = "http://" + addr;
        }
        final URL url = new URL(addrWithProtocol);
        // URL.getPort returns -1 when no port was written, which selects DefaultPort.
        final int port = url.getPort() != -1 ? url.getPort() : DefaultPort;
        return url.getProtocol() + "://" + url.getHost() + ":" + new Integer(port).toString();
    }

    /**
     * Reads through hypervm, so createVmSource must have run first.
     */
    public VirtualMachine getVm(final String uuid)
            throws VirtualMachineManager.RefreshError {
        return hypervm.virtualMachine(uuid);
    }

    public HyperVmSource getHyperVmSource() {
        return hypervm;
    }

    /**
     * Stores the new source in hypervm as well as returning it, because every WMI-based method
     * here reaches the wrapper through that field.
     */
    @Override
    protected CachedVirtualMachineManager.VmSource createVmSource() {
        if (unitTestOnly) {
            hypervm = new HyperVmSource(addr, username, password, this, true);
        } else {
            hypervm = new HyperVmSource(addr, this);
        }
        return hypervm;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    private CloneDest getCloneDestFromDatastore(Datastore ds) {
        Map<String, String> datastoreMap = new HashMap<>();
        datastoreMap.put(ds.getId(), ds.getName());
        // The map holds the datastore id to name; with id "X" and name "S" on address "hv1" the
        // two keys become "X:hv1" and "S:hv1".
        return new CloneDest(simpleAddress, datastoreMap, null,
                ds.getId() + ":" + simpleAddress,
                ds.getName() + ":" + simpleAddress, ds.getName(),
                VirtualNode.Type.ComputeResource, VirtualMachineManager.Type.HYPERV, true);
    }

    /**
     * A blank storageDomainId means no filter, so every datastore becomes a destination; otherwise
     * only the datastore whose id equals it exactly.
     */
    @Override
    public List<CloneDest> getCloneDestinations(final String managerName,
            String storageDomainId) {

        /*
         * Reduce the storage domain id to the share's id, if it parses as one.
         */
        String strippedStorageDomainId = new HyperVShare(storageDomainId).getId();
        // If HyperVShare yields no id, the value given is used unchanged as the id to match.
        if (StringUtils.isNotBlank(strippedStorageDomainId)) {
            storageDomainId = strippedStorageDomainId;
        }

        List<CloneDest> result = new ArrayList<>();
        // The set collapses duplicate destinations as far as CloneDest equality allows; the
        // returned list has no defined order.
        Set<CloneDest> set = new HashSet<>();
        List<Datastore> dss = getAllDatastores();
        if ((dss != null)) {
            for (Datastore ds : dss) {
                assert ds != null : "Datastore should not be null";
                // The id comparison here is case-sensitive, unlike the share-name match in
                // getPreferredCloneDestination.
                if (!StringUtils.isBlank(storageDomainId) && !storageDomainId.equals(ds.getId())) {
                    continue;
                }
                set.add(getCloneDestFromDatastore(ds));
            }
        }
        result.addAll(set);
        return result;
    }

    /**
     * Picks a datastore of the given VM, or the share matching storageDomainId when no VM is given.
     */
    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid,
            String storageDomainId) {
        /*
         * Reduce the storage domain id to its share name, if it parses as a share.
         */
        String strippedStorageDomainId = new HyperVShare(storageDomainId).getShareName();
        // This overload matches by share name rather than id; if no share name is parsed, the
        // given value is used as the name.
        if (StringUtils.isNotBlank(strippedStorageDomainId)) {
            storageDomainId = strippedStorageDomainId;
        }

        // With a VM given, only that VM's datastores are considered, and a blank storageDomainId
        // picks whichever one the set yields first.
        if (StringUtils.isNotBlank(vmUuid)) {
            VirtualMachine vm = null;
            vm = virtualMachineByUuid(vmUuid);
            if (vm != null) {
                Set<Datastore> dss = vm.getDatastores();
                if (CollectionUtils.isNotEmpty(dss)) {
                    if (!StringUtils.isNotBlank(storageDomainId)) {
                        // Pick the first
                        return getCloneDestFromDatastore(dss.iterator().next());
                    }

                    // Only HyperVShare datastores can match, by case-insensitive share name; when
                    // none matches, the method falls through and returns null without trying other
                    // datastores.
                    for (Datastore ds : dss) {
                        if (!(ds instanceof HyperVShare)) {
                            continue;
                        }
                        HyperVShare share = (HyperVShare) ds;
                        if (share.getShareName().equalsIgnoreCase(storageDomainId)) {
                            return getCloneDestFromDatastore(ds);
                        }
                    }
                }
            }
        } else if (StringUtils.isNotBlank(storageDomainId)) {
            // Pick the one with storageDomainId
            List<Datastore> dss = getAllDatastores();
            // With no VM, the first share across all datastores whose name matches
            // case-insensitively wins; both arguments blank returns null.
            if (dss != null) {
                for (Datastore ds : dss) {
                    if (!(ds instanceof HyperVShare)) {
                        continue;
                    }
                    HyperVShare share = (HyperVShare) ds;
                    if (share.getShareName().equalsIgnoreCase(storageDomainId)) {
                        return getCloneDestFromDatastore(ds);
                    }
                }
            }
        }
        return null;
    }

    // Return the SMB shares as seen under each CIFS service principal name
    @Override
    public List<Datastore> getAllDatastores() {
        // Every SMB real-store share is listed once per principal name, so hosts "a" and "b" with
        // share "s" give \\a\s and \\b\s.
        List<String> smbHostNames = getRbacManager().getCifsServicePrincipalNames();
        // Duplicate paths collapse in the set, so the returned order is not defined.
        Set<Datastore> set = new HashSet<>();
        try {
            // Any exception, including the missing-share-list case below, is logged at debug level
            // and whatever was added so far is returned, so the result is never null but may be
            // empty.
            FileShareList fslist = getFileShareService().fileShareEnumerate();
            SmbSetting smbSetting = getRbacManager().getSmbConfig();
            assert (smbSetting != null) : "SmbSetting should not be null";
            if (fslist.fileShares == null) {
                throw new PelvemexException("Failed to retrieve fileshares");
            }
            assert (fslist.fileShares != null) : "fileShares should not be null";
            for (FileShareAttr share : fslist.fileShares) {
                // Only shares typed SMB_REALSTORE become datastores; other share types are
                // skipped.
                if (share.getFileShareType() != FileShareType.SMB_REALSTORE) {
                    continue;
                }
                for (String hostName : smbHostNames) {
                    set.add(new HyperVShare("\\\\" + hostName + "\\"
                            + share.getFileShareName()));
                }
            }
        } catch (Exception e) {
            // Failures are logged but not rethrown, so callers see an empty or partial list
            // instead of an error.
            logger.debug("Failed to retrieve fileshares: " + Log.backtrace(e));
        }
        List<Datastore> ret = new ArrayList<>();
        ret.addAll(set);
        return ret;
    }

    /**
     * Returns the first datastore whose name matches case-insensitively, or null.
     */
    @Override
    public Datastore getDatastoreByName(String dsName) {
        List<Datastore> dsList = getAllDatastores();
        if (dsList != null) {
            for (Datastore ds : getAllDatastores()) {
                if (ds.getName().equalsIgnoreCase(dsName)) {
                    return ds;
                }
            }
        }
        return null;
    }

    /**
     * Customization, revert, import and reconfigure of clones are not supported for this
     * hypervisor type.
     */
    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName,
            String[] cloneNames, String[] vmIds, CloneDestParam destParam,
            boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a checkpoint through the WMI wrapper for the VM at vmIds[0] and returns the
     * wrapper's result array.
     */
    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds,
            String signature) throws Exception {
        assert (getHyperVmSource() != null);
        assert (getHyperVmSource().getWMIWrapper() != null);
        return getHyperVmSource().getWMIWrapper().createVmCheckpoint(vmIds[0]);
    }

    /**
     * Deletes the checkpoint through the WMI wrapper for the VM at vmIds[0].
     */
    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds)
            throws Exception {
        assert (getHyperVmSource() != null);
        assert (getHyperVmSource().getWMIWrapper() != null);
        return getHyperVmSource().getWMIWrapper().deleteVmCheckpoint(vmIds[0]);
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Normalised URL from parseAddress, or the raw string when parsing failed with anything but
     * MalformedURLException; HyperVmSource is built from it.
     */
    private String addr;
    protected String simpleAddress;

    private String username;
    private String password;

    /**
     * Event log source names, some ending in a wildcard so that one entry covers a family of
     * sources.
     */
    public static final String[] EventSources = {
            "Application",
            "System",
            "Microsoft-Windows-Hyper-V-*",
            "Microsoft-Windows-SMBClient*",
            "Microsoft-Windows-FailoverClustering*",
            "Microsoft-Windows-WMI-Activity*",
            "Microsoft-Windows-DNS-Client*"
    };

    /**
     * Fields stay unset unless this node is the HA primary and the WMI wrapper exists; the results
     * are serialised into hyperv-info.json.
     */
    protected HyperVTestResults testHyperV() {
        HyperVTestResults ret = new HyperVTestResults();
        if (HaManager.isPrimary() && getHyperVmSource() != null && getHyperVmSource().getWMIWrapper() != null) {
            ProductInfo pi = null;
            HyperVConfig hvConfig = null;
            try {
                // The three calls run in order, so if a later one throws, values already read are
                // kept: product info survives a failure in getHvConfig.
                pi = getHyperVmSource().getWMIWrapper().getTHSProductInfo();
                getHyperVmSource().getWMIWrapper().getRemoteShellConfig(false);
                hvConfig = getHyperVmSource().getWMIWrapper().getHvConfig();
            } catch (Throwable ex) {
                logger.error(getSimpleAddress() + ".dumpToJson() failed to retrieve ETPH version info: "
                        + ex.getMessage());
            }
            if (pi != null) {
                ret.thsVersion = pi.getFullVersion();
                ret.hyperVHostVersion = pi.getHyperVHostVersion();
                ret.hyperVTimeZone = pi.getTimeZone();
            }
            if (hvConfig != null) {
                ret.hyperVConfig = hvConfig;
            }
        }
        return ret;
    }

    /**
     * Writes one JSON array entry ending in a comma, and pastes result in unchanged, so a passed
     * result must already be valid JSON.
     */
    private void dumpJsonToFile(String header, String result, FileOutputStream out)
            throws IOException {
        if (result != null) {
            // Results starting "passed:" are marked Passed once the prefix is stripped; any other
            // non-null text is written as an Error entry.
            if (result.startsWith("passed:")) {
                result = result.replaceFirst("passed:", "");
                // Passed output of 10 characters or fewer is left out: "passed:{\"a\":1}" leaves 7
                // characters and writes nothing.
                if (result.length() > 10) {
                    out.write(String.format("{ \"%s\": \"Passed\", \"Output\": ", header).getBytes());
                    out.write(result.getBytes());
                    out.write("},".getBytes());
                }
            } else {
                out.write(String.format("{ \"%s\": \"Error\", \"Output\": ", header).getBytes());
                out.write(result.getBytes());
                out.write("},".getBytes());
            }
        } else {
            // A null result still produces an Error entry with a JSON null output.
            out.write(String.format("{ \"%s\": \"Error\", \"Output\": null },", header).getBytes());
        }
    }

    /**
     * Writes up to four files, each in its own try block, so a failure in one section goes to that
     * section's error file and the later sections still run.
     */
    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        // The aliases rename the Hyper-V classes and the name field in the serialised output.
        XStream stream = Util.createXStreamForJsonDump();
        stream.alias("vmfile", HyperVVirtualMachineFile.class);
        stream.alias("vdisk", HyperVVirtualDisk.class);
        stream.alias("vm", HyperVVirtualMachine.class);
        stream.aliasField("_name", HyperVVirtualMachine.class, "name");

        FileOutputStream out = null;
        try {
            File vmFile = new File(outputDirectory, VMS_FILESNAME);
            // vms.json holds one serialised VM per line.
            out = new FileOutputStream(vmFile);
            Collection<VirtualMachine> vms = allVirtualMachines();
            for (VirtualMachine v : vms) {
                stream.toXML(v, out);
                out.write('\n');
            }
        } catch (Exception ex) {
            // A failure partway through leaves earlier VMs in vms.json and writes the error file
            // as well.
            handleDumpJsonFailure(ex, outputDirectory, VMS_ERROR_FILESNAME);
        } finally {
            handleCloseable(out);
        }

        try {
            File hypervFile = new File(outputDirectory, HYPERV_INFO_FILENAME);
            out = new FileOutputStream(hypervFile);
            HyperVTestResults result = testHyperV();
            stream.toXML(result, out);
        } catch (Exception ex) {
            handleDumpJsonFailure(ex, outputDirectory, HYPERV_INFO_ERROR_FILENAME);
        } finally {
            handleCloseable(out);
        }

        // Host details come from getHyperVHost, which also refreshes the computeNodes cache as a
        // side effect.
        try {
            File hypervFile = new File(outputDirectory, HYPERV_HOSTS_FILENAME);
            out = new FileOutputStream(hypervFile);
            HyperVHost result = getHyperVHost();
            stream.toXML(result, out);
        } catch (Exception ex) {
            // The error name is built inline here, in the same "file name plus .ERROR" form as the
            // named constants.
            handleDumpJsonFailure(ex, outputDirectory, HYPERV_HOSTS_FILENAME + ".ERROR");
        } finally {
            handleCloseable(out);
        }

        /*
         * Now try to make a module report
         */
        if (HaManager.isPrimary()) {
            // PowerShell reports run only on the HA primary, the same condition that testHyperV
            // and getHyperVHost check.
            String powershellCmdletResult = null;
            // Reset so that if opening the file throws, the finally block does not write to the
            // stream that was already closed.
            out = null;

            try {
                File hypervSupportabilityFile = new File(outputDirectory, HYPERV_SUPPORTABILITY_FILENAME);
                out = new FileOutputStream(hypervSupportabilityFile);
                // Each entry ends in a comma, so the array is opened here and closed in finally
                // with an empty object to keep it valid JSON.
                out.write("[".getBytes());

                // Smb client info
                powershellCmdletResult = hypervm.api.invokePowershellCmdlet("Get-TTSmbClientInfo");
                // Each cmdlet runs in turn; an exception stops the rest, and the entries written
                // so far remain in the file.
                dumpJsonToFile("Smb Client Info", powershellCmdletResult, out);

                // Network info
                powershellCmdletResult = hypervm.api.invokePowershellCmdlet("Get-TTNetworkInfo");
                dumpJsonToFile("Network Info", powershellCmdletResult, out);

                // Etphfilter info
                powershellCmdletResult = hypervm.api
                        .invokePowershellCmdlet("Get-TTFilterDriverInfo");
                dumpJsonToFile("Filter Driver Info", powershellCmdletResult, out);

                // Device info
                powershellCmdletResult = hypervm.api.invokePowershellCmdlet("Get-TTDeviceInfo");
                dumpJsonToFile("Device Info", powershellCmdletResult, out);

                powershellCmdletResult = hypervm.api
                        .invokePowershellCmdlet("Get-TTServiceRegistryKey");
                dumpJsonToFile("Registry Info", powershellCmdletResult, out);

                powershellCmdletResult = hypervm.api
                        .invokePowershellCmdlet("winrm get winrm/config");
                dumpJsonToFile("WinRM Info", powershellCmdletResult, out);

                // Host, application and domain reports are added only for interactive report
                // requests.
                if (reason == ReportReason.INTERACTIVE) {
                    powershellCmdletResult = hypervm.api.invokePowershellCmdlet("Get-TTHostInfo");
                    dumpJsonToFile("Host Info", powershellCmdletResult, out);

                    powershellCmdletResult = hypervm.api
                            .invokePowershellCmdlet("Get-TTApplicationInfo");
                    dumpJsonToFile("Application Info", powershellCmdletResult, out);

                    powershellCmdletResult = hypervm.api
                            .invokePowershellCmdlet("Get-TTDomainInfo");
                    dumpJsonToFile("Domain Info", powershellCmdletResult, out);
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, HYPERV_SUPPORTABILITY_ERROR_FILENAME);
            } finally {
                // The nested finally makes sure the stream is closed even if writing the closing
                // bracket fails.
                try {
                    if (out != null) {
                        // Runs after partial failure too, so the array is closed whatever entries
                        // were written before the error.
                        out.write("{}]".getBytes());
                    }
                } finally {
                    handleCloseable(out);
                }
            }
        }
    }

    /**
     * Off the primary, or without a WMI wrapper, returns an empty HyperVHost and leaves
     * computeNodes unchanged.
     */
    private HyperVHost getHyperVHost() {
        HyperVHost ret = new HyperVHost();
        if (HaManager.isPrimary() && getHyperVmSource() != null && getHyperVmSource().getWMIWrapper() != null) {
            HostManager mgr = getHyperVmSource().getWMIWrapper().getHostManager();
            // Refreshed first so the host returned reflects current state instead of whatever the
            // manager last loaded.
            mgr.refresh();
            ret = mgr.getHyperVHost();
            // The host is named by the address as given, not by what the WMI query reports.
            ret.setName(getSimpleAddress());
            // Replaced rather than appended to, so the cache always holds just the latest host.
            computeNodes = new ArrayList<ComputeResource>();
            computeNodes.add(ret);
        }
        return ret;
    }

    @Override
    public boolean isCustomizationSpecSupported(final String specName) {
        return false;
    }

    // Not implemented
    @Override
    public List<String> getCustomizationSpecNames() {
        return new ArrayList<>();
    }

    /**
     * Passes an empty id, which counts as blank, so no datastore filter applies.
     */
    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        return getCloneDestinations(managerName, "");
    }

    /**
     * Passes an empty id, so a VM's first datastore is picked, or null with no VM.
     */
    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        return getPreferredCloneDestination(vmUuid, "");
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.HYPERV;
    }

    // Debugging help only

    private boolean unitTestOnly = false;

    /**
     * The VM source created by createVmSource().
     */
    protected HyperVmSource hypervm;

    /**
     * Lets subclasses set the address form used in clone destinations and report names.
     */
    protected void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    /**
     * Unattached volumes are not tracked for Hyper-V, so the result is always empty.
     */
    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        return Collections.emptyList();
    }

    /**
     * Power operations and inventory removal are not supported here and always throw.
     */
    @Override
    public void powerOnVm(String instanceUuid)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOffVm(String instanceUuid)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult addDisks(final List<String> instanceUuidOrMors,
            final List<String> vmdkFiles)
                    throws VirtualMachineOperationException {
        // Returns null without attaching disks.
        return null;
    }

    @Override
    public void releaseResources(final boolean deleteVMs) {
        super.releaseResources(deleteVMs);
        // Clears this manager's entries from the shared finder after the superclass releases its
        // own resources.
        baseDiskFinder.clearHypervisorFiles(this);
    }

    /**
     * Credentials cannot be changed once the manager exists; the call always throws.
     */
    @Override
    public void updateCredentials(final String host, final String username,
            final String password) throws VirtualMachineManager.RefreshError {
        throw new UnsupportedOperationException(
                "Unsupported Operation : Hypervisor config details cannot be modified for HyperV host");
    }

    /**
     * The destination is the datastore path plus the VM name. It must parse as a UNC share path
     * before the WMI call. PelvemexException is rethrown as VirtualMachineOperationException.
     */
    @Override
    public String relocateVm(final VirtualMachine vm, final String datastoreMor)
            throws VirtualMachineOperationException {
        // Example destination: datastore "\\srv\share" and VM "vm1" give "\srv\share\vm1" after
        // joining with one backslash.
        assert (getHyperVmSource() != null);
        assert (getHyperVmSource().getWMIWrapper() != null);
        String destPath = datastoreMor + "\\" + vm.name();
        // A null id from HyperVShare means the joined path did not parse as a UNC share path, so
        // the move is refused before any WMI call.
        if (new HyperVShare(destPath).getId() == null) {
            throw new VirtualMachineOperationException("Invalid path [" + destPath
                    + "]. Please provide an UNC path \\\\server.com\\share[\\folder].");
        }
        try {
            // Returns whatever string the WMI wrapper gives for the started relocation.
            return getHyperVmSource().getWMIWrapper().relocate(vm.uuid(), destPath);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new VirtualMachineOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a status from the importer task reported by the WMI wrapper; wrapper failures are
     * rethrown as RefreshError, not as an operation error.
     */
    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(final String pelvemexUuid,
            final String instanceUuid, final String taskMor)
                    throws VirtualMachineOperationException,
                    VirtualMachineManager.RefreshError {
        assert (getHyperVmSource() != null);
        assert (getHyperVmSource().getWMIWrapper() != null);
        ImporterTask task = null;
        try {
            task = getHyperVmSource().getWMIWrapper().getRelocateVmStatus(pelvemexUuid, taskMor);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new VirtualMachineManager.RefreshError(ex.getMessage(), ex);
        }

        VirtualMachineRelocateStatus ret = new VirtualMachineRelocateStatus(pelvemexUuid, instanceUuid);
        // The task's state name must equal a TaskState constant name, or valueOf throws
        // IllegalArgumentException.
        ret.setTaskId(task.getInstanceID());
        ret.setState(VirtualMachineRelocateStatus.TaskState.valueOf(task.getState().toString()));
        ret.setProgress(task.getProgress());
        ret.setError(task.getError());
        return ret;
    }

    /**
     * Returns true only when the task ends up cancelled; any other state throws with the task's
     * error text, so false is never returned.
     */
    @Override
    public boolean cancelRelocateVm(final String taskInfo)
            throws VirtualMachineOperationException,
            VirtualMachineManager.RefreshError {
        assert (getHyperVmSource() != null);
        assert (getHyperVmSource().getWMIWrapper() != null);
        ImporterTask task = null;
        try {
            task = getHyperVmSource().getWMIWrapper().cancelRelocateVm(taskInfo);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new VirtualMachineManager.RefreshError(ex.getMessage(), ex);
        }
        assert (task != null);
        if (ImporterTask.TaskState.cancelled == task.getState()) {
            return true;
        }
        throw new VirtualMachineOperationException(task.getError());
    }

    /**
     * Protected so that a subclass can supply a different share service for getAllDatastores.
     */
    protected FileShareService getFileShareService() {
        return FileShareServiceFactory.getFileShareService();
    }

    /**
     * Protected so that a subclass can supply the principal names and SMB config read by
     * getAllDatastores.
     */
    protected RbacManagerImpl getRbacManager() {
        return (RbacManagerImpl) RbacManagerImpl.getInstance();
    }

    /**
     * No hypervisor UUID is kept, and setHypervisorUuid always throws.
     */
    @Override
    public String getHypervisorUuid() {
        return StringUtils.EMPTY;
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // An empty cache triggers getHyperVHost; off the primary it stays empty, so each call
        // tries again.
        if (computeNodes.isEmpty()) {
            getHyperVHost();
        }
        return computeNodes;
    }

    /**
     * Always null rather than an empty collection, so callers must check for null.
     */
    @Override
    public Collection<ComputeResource> getComputeClusters() {
        // Not applicable for HyperV
        return null;
    }
}
