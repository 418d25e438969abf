/*
 * Adapts the cached virtual machine manager base to a XenServer pool or host; most clone, snapshot
 * and customization operations throw, and the real work is building the VM source and dumping
 * diagnostic data. createVmSource reloads the stored config and credentials from the database,
 * replaces xenConfig with that copy, and builds the XenServerCitrixVmSource kept in vmSource.
 * dumpToJson then writes the cached VMs to vms.json and, on the HA primary only, queries vmSource
 * for hosts, storage repositories and raw XenAPI records, one file per kind. A failure in one file
 * is routed into a matching .ERROR file so later sections still run.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.ha.HaManager;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.pelvemex.vm.xenserver.info.XenServerSrInfo;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;
import com.pelvemex.vm.xenserver.model.XenServerVirtualDisk;
import com.pelvemex.vm.xenserver.model.XenServerVirtualMachine;
import com.pelvemex.vm.xenserver.model.XenServerVirtualMachineFile;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XenServerVirtualMachineManager extends CachedVirtualMachineManager {

    private final static Logger logger = XenServerConstants.getLogger();

    /**
     * Replaced by the stored copy each time createVmSource runs, so its uuid, name and isPool
     * reflect the database rather than the constructor argument.
     */
    XenServerManagerConfig xenConfig;
    /**
     * Handed on unchanged to each XenServerCitrixVmSource that createVmSource builds.
     */
    DatastoreIpAddressProvider ipProvider;
    /**
     * Set only in createVmSource; until then dumpToJson's host, storage and record sections hit a
     * NullPointerException, which each section's catch turns into its .ERROR file.
     */
    XenServerCitrixVmSource vmSource;

    public XenServerVirtualMachineManager(XenServerManagerConfig pXenConfig,
            DatastoreIpAddressProvider pIpProvider) {
        // Passes the manager type, the config's uuid and name, the fixed values true and 60, and
        // the shared xenserver logger to the base class.
        super(VirtualMachineManager.Type.XENSERVER, pXenConfig.getUuid(),
                pXenConfig.getName(), true, 60, logger);
        // These checks run only when the JVM enables assertions (-ea); otherwise nothing in this
        // constructor validates the config or the provider.
        assert pXenConfig != null : "xenConfig is null";
        assert pIpProvider != null : "ipProvider is null";
        assert StringUtils.isNotBlank(pXenConfig.getUuid()) : "xenConfig uuid is null";
        assert StringUtils.isNotBlank(pXenConfig.getName()) : "xenConfig name is null";
        assert pXenConfig.getHosts() != null : "hosts is null";
        assert pXenConfig.getMasterHost() != null : "master host is null";

        // Keeps the constructor's config only until createVmSource swaps in the stored one.
        xenConfig = pXenConfig;
        ipProvider = pIpProvider;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // Returns a new empty list on each call, so callers get no consistency types and may
        // modify the result freely.
        return Lists.newArrayList();
    }

    /**
     * This and every override through getUnAttachedVolumes throw commons-lang's unchecked
     * NotImplementedException, so XenServer supports none of the customization, revert, import,
     * reconfigure, snapshot or clone-destination operations, and callers get a runtime error
     * instead of a result.
     */
    @Override
    public List<String> getCustomizationSpecNames() {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName,
            String[] cloneNames, String[] vmIds,
            CloneDestParam destParam, boolean isTemplate,
            boolean retry, boolean forSyncVm) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() throws RefreshError {
        throw new NotImplementedException("This operation is not implemented for XenServer.");
    }

    /**
     * Output file names for dumpToJson; each has a matching name with .ERROR appended that the
     * section's catch uses, while vms.json and hosts.json are named inline.
     */
    public static final String STORAGE_REPOSITORIES__FILE = "srs.json".intern();
    public static final String STORAGE_REPOSITORIES__FILE_ERROR = STORAGE_REPOSITORIES__FILE + ".ERROR";
    public static final String HOSTS_RECORD_FILE = "hostRecords.json".intern();
    public static final String HOSTS_RECORD_FILE_ERROR = HOSTS_RECORD_FILE + ".ERROR";
    public static final String STORAGE_REPOSITORIES_RECORD_FILE = "srRecords.json".intern();
    public static final String STORAGE_REPOSITORIES_RECORD_FILE_ERROR = STORAGE_REPOSITORIES_RECORD_FILE + ".ERROR";
    public static final String NETWORKS_RECORD_FILE = "networkRecords.json".intern();
    public static final String NETWORKS_RECORD_FILE_ERROR = NETWORKS_RECORD_FILE + ".ERROR";
    public static final String PHYSICAL_NETWROK_INTERFACES_RECORD_FILE = "pifRecords.json".intern();
    public static final String PHYSICAL_NETWROK_INTERFACES_RECORD_FILE_ERROR = PHYSICAL_NETWROK_INTERFACES_RECORD_FILE + ".ERROR";
    public static final String PHYSICAL_BLOCK_DEVICES_RECORD_FILE = "pbdRecords.json".intern();
    public static final String PHYSICAL_BLOCK_DEVICES_RECORD_FILE_ERROR = PHYSICAL_BLOCK_DEVICES_RECORD_FILE + ".ERROR";
    public static final String VIRTUAL_BLOCK_DEVICES_RECORD_FILE = "vbdRecords.json".intern();
    public static final String VIRTUAL_BLOCK_DEVICES_RECORD_FILE_ERROR = VIRTUAL_BLOCK_DEVICES_RECORD_FILE + ".ERROR";
    public static final String VIRTUAL_DISK_IMAGES_RECORD_FILE = "vdiRecords.json".intern();
    public static final String VIRTUAL_DISK_IMAGES_RECORD_FILE_ERROR = VIRTUAL_DISK_IMAGES_RECORD_FILE + ".ERROR";
    public static final String VIRTUAL_MACHINES_RECORD_FILE = "vmRecords.json".intern();
    public static final String VIRTUAL_MACHINES_RECORD_FILE_ERROR = VIRTUAL_MACHINES_RECORD_FILE + ".ERROR";
    /**
     * Used only by the outer catch in dumpToJson, for failures outside the per-section blocks.
     */
    public static final String DUMPJSON_ERROR_FILENAME = "dump.json.ERROR".intern();
    /**
     * Static, so one timer is shared by every instance; each dump starts it, and the outer finally
     * stops it and logs the result at debug level, even when the dump failed or returned early.
     */
    public static PerformanceTimer dumpJsonPerfTimer = new PerformanceTimer("xen-dump-json");

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        // Aliases make the serializer print short names instead of class names for VM files, disks
        // and VMs, and print XenServerVirtualMachine's name field as _name.
        XStream stream = Util.createXStreamForJsonDump();
        stream.alias("vmfile", XenServerVirtualMachineFile.class);
        stream.alias("vdisk", XenServerVirtualDisk.class);
        stream.alias("vm", XenServerVirtualMachine.class);
        stream.aliasField("_name", XenServerVirtualMachine.class, "name");

        //
        // VMs
        //

        FileOutputStream out = null;
        File file = null;
        try {

            dumpJsonPerfTimer.start();


            // Each section follows one pattern: open a file in outputDirectory, serialize each
            // object with a newline after it, pass any exception to handleDumpJsonFailure with the
            // section's error file name, and close the stream in finally. A failed section can
            // leave a partly written file, but it never stops the next section.
            try {
                file = new File(outputDirectory, "vms.json");
                // Creating the stream truncates any vms.json left by an earlier dump.
                out = new FileOutputStream(file);
                Collection<VirtualMachine> vms = allVirtualMachines();
                for (VirtualMachine v : vms) {
                    stream.toXML(v, out);
                    out.write('\n');
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, "vms.json.ERROR");
            } finally {
                handleCloseable(out);
            }

            // Non-primary nodes stop after vms.json; the return still passes through the outer
            // finally, so the timer is stopped and logged.
            if (!HaManager.isPrimary()) {
                return;
            }

            //
            // Hosts
            //

            try {
                file = new File(outputDirectory, "hosts.json");
                out = new FileOutputStream(file);
                // The uuid and pool flag come from xenConfig as last refreshed by createVmSource.
                Set<XenServerHost> hosts = vmSource.getAllXenHostInfo(xenConfig.getUuid(), xenConfig.isPool());
                for (XenServerHost host : hosts) {
                    stream.toXML(host, out);
                    out.write('\n');
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, "hosts.json.ERROR");
            } finally {
                handleCloseable(out);
            }

            //
            // SRs
            //

            try {
                file = new File(outputDirectory, STORAGE_REPOSITORIES__FILE);
                out = new FileOutputStream(file);
                Set<XenServerSrInfo> srs = vmSource.getAllStorageRepositoryInfo();
                for (XenServerSrInfo sr : srs) {
                    stream.toXML(sr, out);
                    out.write('\n');
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, STORAGE_REPOSITORIES__FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // HOSTS RECORDS
            //

            try {
                file = new File(outputDirectory, HOSTS_RECORD_FILE);
                out = new FileOutputStream(file);
                // Only the record values are written and the map keys, the XenAPI references, are
                // dropped; a null or empty map yields an empty file rather than an error.
                Map<Host, Host.Record> hostRecords = vmSource.getHostRecords();
                if (MapUtils.isNotEmpty(hostRecords)) {
                    for (Host.Record hostRecord : hostRecords.values()) {
                        stream.toXML(hostRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, HOSTS_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // STORAGE REPOSITORIES RECORDS
            //

            try {
                file = new File(outputDirectory, STORAGE_REPOSITORIES_RECORD_FILE);
                out = new FileOutputStream(file);
                Map<SR, SR.Record> srRecords = vmSource.getStorageRepositoryRecords();
                if (MapUtils.isNotEmpty(srRecords)) {
                    for (SR.Record SRRecord : srRecords.values()) {
                        stream.toXML(SRRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, STORAGE_REPOSITORIES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // NETWORKS RECORDS
            //

            try {
                file = new File(outputDirectory, NETWORKS_RECORD_FILE);
                out = new FileOutputStream(file);
                Map<Network, Network.Record> networkRecords = vmSource.getNetworkRecords();
                if (MapUtils.isNotEmpty(networkRecords)) {
                    for (Network.Record networkRecord : networkRecords.values()) {
                        stream.toXML(networkRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, NETWORKS_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // PHYSICAL NETWORK INTERFACES RECORDS
            //

            try {
                file = new File(outputDirectory, PHYSICAL_NETWROK_INTERFACES_RECORD_FILE);
                out = new FileOutputStream(file);
                Map<PIF, PIF.Record> pifRecords = vmSource.getPhysicalNetworkInterfaceRecords();
                if (MapUtils.isNotEmpty(pifRecords)) {
                    for (PIF.Record pifRecord : pifRecords.values()) {
                        stream.toXML(pifRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, PHYSICAL_NETWROK_INTERFACES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // PHYSICAL BLOCK DEVICES
            //

            try {
                file = new File(outputDirectory, PHYSICAL_BLOCK_DEVICES_RECORD_FILE);
                out = new FileOutputStream(file);
                Map<PBD, PBD.Record> pbdRecords = vmSource.getPhysicalBlockDeviceRecords();
                if (MapUtils.isNotEmpty(pbdRecords)) {
                    for (PBD.Record pbdRecord : pbdRecords.values()) {
                        stream.toXML(pbdRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, PHYSICAL_BLOCK_DEVICES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // VIRTUAL BLOCK DEVICES
            //

            try {
                file = new File(outputDirectory, VIRTUAL_BLOCK_DEVICES_RECORD_FILE);
                out = new FileOutputStream(file);
                // Unlike the sections above, refs are fetched first and each record is requested
                // separately, so an exception on one ref abandons the rest of this file after the
                // records already written.
                Set<VBD> vbds = vmSource.getVirtualBlockDeviceRefs();
                if (CollectionUtils.isNotEmpty(vbds)) {
                    for (VBD vbd : vbds) {
                        VBD.Record vbdRecord = vmSource.getVirtualBlockDeviceRecord(vbd);
                        stream.toXML(vbdRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, VIRTUAL_BLOCK_DEVICES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // VIRTUAL DISK IMAGES
            //

            try {
                file = new File(outputDirectory, VIRTUAL_DISK_IMAGES_RECORD_FILE);
                out = new FileOutputStream(file);
                Set<VDI> vdis = vmSource.getVirtualDiskImageRefs();
                // CollectionUtils.isNotEmpty treats null as empty, so a null ref set also leaves
                // an empty file.
                if (CollectionUtils.isNotEmpty(vdis)) {
                    for (VDI vdi : vdis) {
                        VDI.Record vdiRecord = vmSource.getVirtualDiskImageRecord(vdi);
                        stream.toXML(vdiRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, VIRTUAL_DISK_IMAGES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            //
            // VIRTUAL MACHINES
            //

            try {
                file = new File(outputDirectory, VIRTUAL_MACHINES_RECORD_FILE);
                out = new FileOutputStream(file);
                // Same ref-then-record pattern as the VBD section; these raw XenAPI VM records are
                // separate from the model objects written to vms.json.
                Set<VM> vms = vmSource.getVirtualMachineRefs();
                if (CollectionUtils.isNotEmpty(vms)) {
                    for (VM vm : vms) {
                        VM.Record vmRecord = vmSource.getVirtualMachineRecord(vm);
                        stream.toXML(vmRecord, out);
                        out.write('\n');
                    }
                }
            } catch (Exception ex) {
                handleDumpJsonFailure(ex, outputDirectory, VIRTUAL_MACHINES_RECORD_FILE_ERROR);
            } finally {
                handleCloseable(out);
            }

            // End of dumpJson()

        } catch (Exception e) {
            // Catches what escapes the per-section blocks, such as failures from starting the
            // timer or from HaManager.isPrimary, and writes dump.json.ERROR.
            handleDumpJsonFailure(e, outputDirectory, DUMPJSON_ERROR_FILENAME);
        } finally {
            dumpJsonPerfTimer.stop();
            logger.debug(dumpJsonPerfTimer.toString());
        }
    }

    @Override
    public void updateCredentials(String host, String username, String password) throws RefreshError {
        super.init();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Builds the VM source the base class works from; it logs the current in-memory config, then
     * prefers the database copy over it.
     */
    @Override
    protected VmSource createVmSource() throws VirtualMachineManager.RefreshError {
        Log.log(Log.Message.XENSERVER_CREATE_VMSOURCE, xenConfig.toString());

        VcenterConfigSo latestConfig = null;
        try {
            // Only the first config returned is used, in whatever order execute yields them; a
            // null or empty result is treated the same as a missing config below.
            List<VcenterConfigSo> configs = new GetVcenterConfig(xenConfig.getUuid()).execute();
            if (configs != null && !configs.isEmpty()) {
                latestConfig = configs.iterator().next();
            }
        } catch (PersistenceException e) {
            String message = String.format("Failed to read the XenServer config {name:%s, UUID:%s} from database.",
                    xenConfig.getName(), xenConfig.getUuid());
            throw new ProcessingError(message, e);
        }
        // Also fails when a row exists but its xenConfig field is empty; the
        // IllegalArgumentException only serves as the cause attached to the ProcessingError.
        if (latestConfig == null || latestConfig.xenConfig == null) {
            String message = String.format("XenServer config {name:%s, UUID:%s} is missing in database.",
                    xenConfig.getName(), xenConfig.getUuid());
            Exception e = new IllegalArgumentException();
            throw new ProcessingError(message, e);
        }
        // From here on the stored config replaces the one given to the constructor, and the
        // display name follows any rename saved in the database.
        xenConfig = latestConfig.xenConfig;
        setDisplayName(xenConfig.getName());

        // Credentials come from the stored config row, not from xenConfig, and the source also
        // receives this manager; the field assignment lets dumpToJson reach the same source.
        vmSource = new XenServerCitrixVmSource(xenConfig, latestConfig.username,
                latestConfig.password, ipProvider, this);
        return vmSource;
    }

    @VisibleForTesting
    protected XenServerVirtualMachineManager() {
        super(VirtualMachineManager.Type.XENSERVER,
                "UnitTestManager",
                true, 60, logger);
    }

    /**
     * Get the base disk finder
     */
    @Override
    protected BaseDiskFinder getBaseDiskFinder() {
        // Builds a new finder on each call; no finder is cached on the manager.
        return new BaseDiskFinder(new XenServerAddLinkedCloneToList());
    }

    @Override
    public String getHypervisorUuid() {
        // Always the empty string; setHypervisorUuid throws UnsupportedOperationException, so this
        // value cannot be changed.
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // Returns null rather than an empty collection, as getComputeClusters does, so callers
        // must check for null before iterating.
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return null;
    }
}
