/*
 * Turns what a WMIWrapper reports about a Hyper-V host into HyperVirtualMachine objects and into
 * per-VM and per-disk statistics. Each VM from the wrapper is copied into a VmInfo, whose
 * constructor builds one DiskInfo per disk. That VmInfo is then passed, with the manager, to the
 * HyperVVirtualMachine constructor. Statistics are not cached: each getVmStats or getDiskStats
 * call reads fresh values through readStats. Any failure of the wrapper surfaces as a
 * ConnectionError. Static helpers parse the remote shell settings XML and open short-lived
 * wrappers to read settings or product info.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.util.Log;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.model.HyperVConfig;
import com.pelvemex.vm.hyperv.wmiwrapper.ProductInfo;
import com.pelvemex.vm.hyperv.wmiwrapper.Statistic;
import com.pelvemex.vm.hyperv.wmiwrapper.VM;
import com.pelvemex.vm.hyperv.wmiwrapper.VMDisk;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Source of the VMs of one Hyper-V host, read through its WMI wrapper.
 */
public class HyperVmSource implements CachedVirtualMachineManager.VmSource {

    /**
     * Shared by every instance and used here only to log VMs skipped as incomplete.
     */
    private static final Logger logger = Logger.getLogger("hyperv");

    /**
     * Public and reassignable; every read, stats call and destroy goes through whichever wrapper
     * this holds at the time of the call.
     */
    public WMIWrapper api;
    /**
     * Passed to each HyperVVirtualMachine built here and to every ConnectionError, so failures are
     * reported against this manager.
     */
    private final HyperVVirtualMachineManager manager;

    public HyperVmSource(String addr, HyperVVirtualMachineManager manager) {
        // Builds the wrapper from the address alone; the other constructor also passes
        // credentials.
        this.api = new WMIWrapper(addr);
        this.manager = manager;
    }

    public HyperVmSource(String addr, String username, String password, HyperVVirtualMachineManager manager, boolean unitTestOnly) {
        // Hands the username and password on to the wrapper.
        this.api = new WMIWrapper(addr, username, password);
        this.manager = manager;
    }

    public WMIWrapper getWMIWrapper() {
        return api;
    }

    /**
     * A VM as the host reports it.
     */
    public static class VmInfo {
        public String name;
        public String uuid;
        public String hostName;
        public String powerState;
        public String typeDescription;
        public boolean hasHyperVSnapshots;
        public String configFile;
        public String configFileHostPath;
        public Set<String> localStatePaths;
        public List<String> localSnapshotConfigPaths;
        public Integer numCpu;
        public Integer memoryProvisionedMB;
        public boolean isTemplate;
        public SupportMode supportMode;
        /**
         * Starts empty and is filled only by the constructor, with one entry per disk of the VM.
         */
        public List<DiskInfo> disks = new ArrayList<>();
        private String biosUuid;
        private List<SharedDiskMode> diskModes;

        /**
         * Reads every value from the VM once, so later reassignments on the VM are not seen here.
         */
        VmInfo(VM vm) {
            name = vm.getName();
            uuid = vm.uuid;
            biosUuid = vm.getBiosUuid();
            hostName = vm.hostName;
            // getStatus() must not return null, since getState is called on its result directly.
            powerState = vm.getStatus().getState();
            typeDescription = vm.typeDescription;
            // True when the VM lists at least one Hyper-V snapshot; getSnapshots() must be
            // non-null.
            hasHyperVSnapshots = !vm.getSnapshots().isEmpty();
            configFile = vm.configFile;
            configFileHostPath = vm.configFileHostPath;
            // Assigned by reference, so this set and the list below are the VM's own collections,
            // not copies.
            localStatePaths = vm.localStatePaths;
            localSnapshotConfigPaths = vm.localSnapshotConfigPaths;
            numCpu = vm.numCpu;
            memoryProvisionedMB = vm.memoryProvisionedMB;
            supportMode = vm.getSupportMode();
            diskModes = vm.getDiskModes();
            // One DiskInfo per value of the disk map, in that map's iteration order; the WMI id
            // keys are dropped.
            for (VMDisk disk : vm.getDisksByHypervWmiIds().values()) {
                disks.add(new DiskInfo(disk));
            }
        }

        public String getBiosUuid() {
            return biosUuid;
        }

        public List<SharedDiskMode> getDiskModes() {
            return diskModes;
        }
    }

    /**
     * A disk as the host reports it. A disk that is not on this store has no local path and is
     * listed as mislocated.
     */
    public static class DiskInfo {
        public String displayPath;
        public String label;
        public String typeDescription;
        public String parent;
        public boolean isChild;
        public boolean isShared;
        public Collection<VirtualMachineFile> files = new ArrayList<>();
        public Collection<VirtualMachineFile> dataFiles = new ArrayList<>();
        public Collection<VirtualMachineFile> configFiles = new ArrayList<>();
        public Collection<VirtualMachineFile> mislocatedFiles = new ArrayList<>();
        private SharedDiskMode sharedMode;

        DiskInfo(VMDisk disk) {
            displayPath = disk.displayPath();
            label = disk.label;
            typeDescription = disk.typeDescription;
            parent = disk.parent;
            isChild = disk.isChild();
            isShared = disk.isShared();
            sharedMode = disk.getSharedMode();
            if (disk.path() != null) {
                // The same file object goes into both files and dataFiles, so a change made
                // through one collection shows in the other.
                VirtualMachineFile file = new HyperVVirtualMachineFile(disk.path(), getFileId(disk.path()));
                files.add(file);
                dataFiles.add(file);
            } else {
                // With no local path, the display path stands in and -1 is used as the file id,
                // the same value getFileId gives for no file.
                mislocatedFiles.add(new HyperVVirtualMachineFile(disk.displayPath(), -1));
            }
        }

        public SharedDiskMode getSharedMode() {
            return sharedMode;
        }
    }

    /**
     * The id of a file on this store, -1 when there is none.
     */
    public static long getFileId(String path) {
        return VmPelvemexUuid.getFileId(path);
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines() throws VirtualMachineManager.RefreshError {
        List<VirtualMachine> result = new ArrayList<>();
        Map<String, VM> vms;
        try {
            // Any exception from the wrapper, not only a network failure, becomes a
            // ConnectionError carrying the host address and the message.
            vms = api.getVMs();
        } catch (Exception e) {
            throw new VirtualMachineManager.ConnectionError(manager, "Failed to read the VMs of " + api.addr + ": " + e.getMessage());
        }
        // A null map yields an empty list rather than an error.
        if (vms != null) {
            for (VM vm : vms.values()) {
                // A VM whose HyperVVirtualMachine constructor throws IncompleteVmException is left
                // out and logged at debug level with its backtrace; the other VMs are still
                // returned.
                try {
                    result.add(new HyperVVirtualMachine(new VmInfo(vm), manager));
                } catch (IncompleteVmException e) {
                    logger.debug("Skipping incomplete VM " + vm.getName() + " on " + api.addr + ": " + Log.backtrace(e));
                }
            }
        }
        return result;
    }

    @Override
    public VirtualMachine virtualMachine(String uuid) throws VirtualMachineManager.RefreshError {
        try {
            // A null from the wrapper means there is no such VM and is returned as null.
            VM vm = api.getVM(uuid);
            return vm == null ? null : new HyperVVirtualMachine(new VmInfo(vm), manager);
        } catch (IncompleteVmException e) {
            throw new VirtualMachineManager.ProcessingError("Incomplete VM " + uuid, e);
        } catch (Exception e) {
            throw new VirtualMachineManager.ConnectionError(manager, "Failed to read VM " + uuid + " of " + api.addr + ": " + e.getMessage());
        }
    }

    @Override
    public void destroy() {
        // Closes whichever wrapper api holds at this moment.
        api.close();
    }

    /**
     * Stats are read on demand, per VM and per disk.
     */
    @Override
    public void refreshAllStats() throws VirtualMachineManager.RefreshError {
    }

    @Override
    public VirtualMachine.VmStats getVmStats(String uuid) throws VirtualMachineManager.RefreshError {
        // When the VM or its CPU statistic is missing, this new VmStats is returned with its
        // defaults.
        VirtualMachine.VmStats stats = new VirtualMachine.VmStats();
        // Passes null as the disk id; only the aggregated CPU statistic is read from the result.
        VM vm = readStats(uuid, null);
        Statistic cpu = vm == null ? null : vm.getStatistics().get(WMIWrapper.AGGREGATED_AVERAGE_CPU_UTILIZATION);
        if (cpu != null && cpu.value() != null) {
            // already scaled by the wrapper to thousandths of a percent
            stats.cpuUsage = cpu.value();
        }
        return stats;
    }

    @Override
    public VirtualDisk.DiskStats getDiskStats(String vmUuid, String diskUuid) throws VirtualMachineManager.RefreshError {
        VirtualDisk.DiskStats stats = new VirtualDisk.DiskStats();
        // A null VM leaves every field of the returned DiskStats at its default.
        VM vm = readStats(vmUuid, diskUuid);
        if (vm != null) {
            // diskUuid must be non-null, since equals is called on it. Every disk is checked, so
            // if two disks map to the same id, the last one's values stand.
            for (VMDisk disk : vm.getDisksByHypervWmiIds().values()) {
                if (diskUuid.equals(VMDisk.HyperVVirtualDiskPelvemexUuid(disk))) {
                    Map<String, Statistic> diskStats = disk.getStatistics();
                    // Both rates go through kbPerSecond, which gives 0 when the metric or its
                    // duration is missing.
                    stats.readKBps = kbPerSecond(diskStats.get(WMIWrapper.DISK_DATA_READ));
                    stats.writeKBps = kbPerSecond(diskStats.get(WMIWrapper.DISK_DATA_WRITTEN));
                    Statistic latency = diskStats.get(WMIWrapper.AVERAGE_DISK_LATENCY);
                    // The single average latency is written to both read and write latency;
                    // without it, both keep their defaults.
                    if (latency != null && latency.value() != null) {
                        stats.readLatency = latency.value();
                        stats.writeLatency = latency.value();
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Shared by both stats methods; wraps any exception from the wrapper as a ConnectionError
     * naming the VM and the host.
     */
    private VM readStats(String vmUuid, String diskUuid) throws VirtualMachineManager.RefreshError {
        try {
            return api.getVMStats(vmUuid, diskUuid);
        } catch (Exception e) {
            throw new VirtualMachineManager.ConnectionError(manager, "Failed to read the stats of VM " + vmUuid + " of " + api.addr + ": " + e.getMessage());
        }
    }

    /**
     * A metric in megabytes over its duration in milliseconds, as kilobytes per second.
     */
    private static long kbPerSecond(Statistic stat) {
        // A missing value, a missing duration, or a duration of zero or less gives 0, so there is
        // never a division by zero.
        if (stat == null || stat.value() == null || stat.getDuration() == null || stat.getDuration() <= 0) {
            return 0;
        }
        // Multiplies before dividing to keep precision in integer division: 3 MB over 2000 ms
        // gives 3 * 1024 * 1000 / 2000 = 1536 KB/s.
        return stat.value() * 1024 * 1000 / stat.getDuration();
    }

    /**
     * Reads the remote shell settings from the output of "winrm get winrm/config -format:pretty".
     * Throws when there is no output or it is not XML.
     */
    public static HyperVConfig parseHyperVConfigXML(String config) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets text() look elements up by local name with the "*" wildcard, so
        // prefixed elements still match.
        factory.setNamespaceAware(true);
        // These settings stop the parser from loading external DTDs or resolving external entities
        // while it reads the output.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(config)));
        HyperVConfig hvConfig = new HyperVConfig();
        // A missing element gives null, and parseBoolean(null) is false; the match is
        // case-insensitive, so "TRUE" also counts as true.
        hvConfig.setAllowRemoteShellAccess(Boolean.parseBoolean(text(document, "AllowRemoteShellAccess")));
        // Each limit is null when its element is missing or empty; element names must match
        // exactly as written, since DOM lookup is case-sensitive.
        hvConfig.setMaxTimeoutMs(number(document, "MaxTimeoutms"));
        hvConfig.setIdleTimeoutMs(number(document, "IdleTimeout"));
        hvConfig.setMaxConcurrentUsers(number(document, "MaxConcurrentUsers"));
        hvConfig.setMaxShellRunTimeMs(number(document, "MaxShellRunTime"));
        hvConfig.setMaxProcessesPerShell(number(document, "MaxProcessesPerShell"));
        hvConfig.setMaxMemoryPerShellMB(number(document, "MaxMemoryPerShellMB"));
        hvConfig.setMaxShellsPerUser(number(document, "MaxShellsPerUser"));
        return hvConfig;
    }

    /**
     * Only the first element with that local name in the whole document is used; its text,
     * including that of any child elements, is trimmed.
     */
    private static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Empty text maps to null, and " 30 " becomes 30 after trimming. Text such as "30s" makes
     * Long.valueOf throw NumberFormatException, which fails the whole parse.
     */
    private static Long number(Document document, String name) {
        String value = text(document, name);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    /**
     * Opens a wrapper just for this read, calls getRemoteShellConfig(true) before getHvConfig(),
     * and closes the wrapper in finally whether or not either call throws.
     */
    public static HyperVConfig getHyperVConfig(String hostname, String username, String password, boolean unitTestOnly) throws Exception {
        WMIWrapper wmi = newWrapper(hostname, username, password, unitTestOnly);
        try {
            wmi.getRemoteShellConfig(true);
            return wmi.getHvConfig();
        } finally {
            wmi.close();
        }
    }

    /**
     * Opens a wrapper only to read the product info, and closes it even when that read throws.
     */
    public static ProductInfo pingHyperVmSourceManager(String hostname, String username, String password, boolean unitTestOnly) throws Exception {
        WMIWrapper wmi = newWrapper(hostname, username, password, unitTestOnly);
        try {
            return wmi.getProductInfo();
        } finally {
            wmi.close();
        }
    }

    private static WMIWrapper newWrapper(String hostname, String username, String password, boolean unitTestOnly) throws Exception {
        // The hostname goes through the manager's parseAddress first. Credentials reach the
        // wrapper only when unitTestOnly is true; otherwise the address-only constructor is used.
        String addr = HyperVVirtualMachineManager.parseAddress(hostname);
        return unitTestOnly ? new WMIWrapper(addr, username, password) : new WMIWrapper(addr);
    }
}
