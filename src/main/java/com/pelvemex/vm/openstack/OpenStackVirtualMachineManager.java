/*
 * Connects the cached virtual machine manager base to OpenStack. The constructor and
 * updateCredentials normalize the keystone address, and createVmSource builds the
 * OpenStackVmSource held in osm, which getUnAttachedVolumes and getVm then read. dumpToJson writes
 * VM records, unattached volumes and the OpenStack version into three files in one directory, one
 * JSON object per line, and writes a matching .ERROR file with the exception text when a step
 * fails. Snapshot, clone, customization and inventory operations throw NotImplementedException or
 * UnsupportedOperationException, and the compute host and cluster queries return null.
 */
package com.pelvemex.vm.openstack;

import com.thoughtworks.xstream.XStream;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OpenStackVirtualMachineManager extends CachedVirtualMachineManager {

    /**
     * File names created inside the dumpToJson output directory; each .ERROR name receives the
     * exception text when writing its partner file fails.
     */
    public static final String UNATTACHED_VOLUMES_FILESNAME = "unattachedVolumes.json";
    public static final String UNATTACHED_VOLUMES_ERROR_FILESNAME = "unattachedVolumes.json.ERROR";
    public static final String OPENSTACK_VERSION_FILENAME = "version.json";
    public static final String OPENSTACK_VERSION_ERROR_FILENAME = "version.json.ERROR";
    /**
     * Written only when a non-I/O exception escapes the three dump sections, or when closing a
     * writer fails.
     */
    public static final String DUMPJSON_ERROR_FILENAME = "dump.json.ERROR";

    private static final Logger logger = Logger.getLogger("openstack");

    private String keystoneAddr;
    private String username;
    private String password;
    private String mountPt;
    private String region;
    /**
     * Null until createVmSource or setOsm assigns it; while it is null, getUnAttachedVolumes
     * throws RefreshError.
     */
    protected OpenStackVmSource osm;
    private DatastoreIpAddressProvider ipAddressProvider;
    /**
     * Default port and path handed to parseAddress by the constructor and updateCredentials.
     */
    private int defaultPort = 5000;
    private String defaultPath = "/v2.0/";

    /**
     * Leaves every connection field null, so a source can only be supplied through setOsm.
     */
    public OpenStackVirtualMachineManager() {
        super(VirtualMachineManager.Type.OPENSTACK, null, false, 30,
                logger);
    }

    public OpenStackVirtualMachineManager(String keystoneAddr, String username, String password,
            DatastoreIpAddressProvider ipAddressProvider, String mountPt, String region) {
        super(VirtualMachineManager.Type.OPENSTACK, keystoneAddr, false,
                30, logger);
        logger.debug("Nova Address = " + keystoneAddr);
        try {
            // If parsing throws, the exception is logged at info level and the raw string is kept,
            // so a malformed address never makes construction fail.
            this.keystoneAddr = parseAddress(keystoneAddr, this.defaultPort, this.defaultPath);

        } catch (Throwable e) {
            logException(e);
            this.keystoneAddr = keystoneAddr;
        }
        this.username = username;
        this.password = password;
        this.region = region;
        // Strips at most one leading and one trailing slash, so "/mnt/nova/" becomes "mnt/nova"
        // and "//a//" becomes "/a/"; a lone "/" becomes the empty string, while a null or blank
        // value becomes "/".
        if (StringUtils.isNotBlank(mountPt)) {
            String mtPt = mountPt;
            if (mountPt.charAt(0) == '/') {
                mtPt = mountPt.substring(1);
            }
            if (mtPt.endsWith("/")) {
                // mtPt ends with "/" here, so lastIndexOf finds that final character and only it
                // is removed.
                mtPt = mtPt.substring(0, mtPt.lastIndexOf("/"));
            }
            this.mountPt = mtPt;
        } else {
            this.mountPt = "/";
        }
        this.ipAddressProvider = ipAddressProvider;
    }

    @Override
    protected VmSource createVmSource() throws RefreshError {
        try {
            // The tenant is always "admin"; the other connection values come from the fields set
            // by the constructor or updateCredentials.
            osm = OpenStackVmSource.getInstance(keystoneAddr, "admin", username, password, mountPt,
                    region, this);
            if (osm == null) {
                throw new RefreshError("OpenStackManager is null");
            }
        } catch (Exception e) {
            logger.error("Could not get OpenStack Manager instance", e);
            // A RefreshError is rethrown as is; any other exception becomes a RefreshError that
            // keeps only the message, dropping the original cause.
            if (e instanceof RefreshError) {
                throw (RefreshError) e;
            }
            throw new RefreshError(e.getMessage());
        }
        return osm;
    }

    @Override
    protected BaseDiskFinder getBaseDiskFinder() {
        // No need to find out the base disk dependencies.
        return new BaseDiskFinder((BaseDiskFinder.LinkedCloneCallback) null);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature)
            throws Exception {
        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
        throw new NotImplementedException("Clone operations are not implemented for openstack");

    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");

    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");

    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {

        // Write out all the VM data
        XStream stream = Util.createXStreamForJsonDump();
        // The aliases replace class names in the output with "vmfile", "volume" and "instance",
        // and the name field is emitted as "_name".
        stream.alias("vmfile", OpenStackVirtualMachineFile.class);
        stream.alias("volume", OpenStackVirtualDisk.class);
        stream.alias("instance", OpenStackVirtualMachine.class);
        stream.aliasField("_name", OpenStackVirtualMachine.class, "name");

        FileOutputStream out = null;
        try {
            try {
                File vmFile = new File(outputDirectory, "vms.json");
                out = new FileOutputStream(vmFile);
                // The cast assumes every cached VM is an OpenStackVirtualMachine; a
                // ClassCastException is not an IOException, so it closes the stream in the
                // finally, reaches the outer catch, writes dump.json.ERROR and skips the volume
                // and version sections.
                Collection<VirtualMachine> vms = allVirtualMachines();
                for (Iterator<VirtualMachine> it = vms.iterator(); it.hasNext();) {
                    OpenStackVirtualMachine m = (OpenStackVirtualMachine) it.next();
                    stream.toXML(m, out);
                    // A newline after each object leaves one JSON document per line rather than a
                    // single array.
                    out.write('\n');
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                // After an I/O failure vms.json may be partly written, and vms.json.ERROR explains
                // why; the unattached volume and version sections still run.
                FileWriter fw = new FileWriter(new File(outputDirectory,
                        "vms.json.ERROR"));
                try {
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                } finally {
                    fw.close();
                }
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                    // FileWriter truncates, so a close failure replaces any text already written
                    // to vms.json.ERROR by the catch above.
                    FileWriter fw = new FileWriter(new File(outputDirectory,
                            "vms.json.ERROR"));
                    try {
                        fw.write("Uncaught exception: " + ex.toString() + "\n");
                    } finally {
                        fw.close();
                    }
                }
            }
            // Resetting out means that if the next FileOutputStream cannot be opened, the finally
            // below does not close the previous stream a second time.
            out = null;
            try {
                File outFile = new File(outputDirectory, UNATTACHED_VOLUMES_FILESNAME);
                out = new FileOutputStream(outFile);
                Collection<VirtualDisk> unattachedVolumes = getUnAttachedVolumes();
                // A null collection still leaves an empty unattachedVolumes.json, because the file
                // is opened before the volumes are fetched.
                if (unattachedVolumes != null) {

                    for (VirtualDisk vol : unattachedVolumes) {
                        stream.toXML(vol, out);
                        out.write('\n');
                    }
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory,
                        UNATTACHED_VOLUMES_ERROR_FILESNAME));
                try {
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                } finally {
                    fw.close();
                }
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
            }

            // Write out the version
            out = null;
            try {
                File outFile = new File(outputDirectory, OPENSTACK_VERSION_FILENAME);
                out = new FileOutputStream(outFile);
                // The version is fetched live with the stored credentials rather than through osm;
                // a blank result leaves version.json empty.
                String version = OpenStackJCloudWrapper.getCompleteVersion(keystoneAddr, username,
                        password);
                if (StringUtils.isNotBlank(version)) {
                    // The version string goes through the same XStream instance, so it is written
                    // as a JSON string value.
                    stream.toXML(version, out);
                    out.write('\n');
                }
            } catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory,
                        OPENSTACK_VERSION_ERROR_FILENAME));
                try {
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                } finally {
                    fw.close();
                }
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException ex) {
                    logger.debug(ex.toString());
                }
            }

        } catch (Exception e) {
            // If this FileWriter itself fails, the IOException leaves dumpToJson, which is the
            // only failure the method passes to its caller.
            FileWriter fw = new FileWriter(new File(outputDirectory, DUMPJSON_ERROR_FILENAME));
            try {
                fw.write("Uncaught exception: " + e.toString() + "\n");
            } finally {
                fw.close();
            }
        }
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {

        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {

        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");

    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {

        throw new NotImplementedException(
                "Shared Disk operations are not not implemented for openstack");
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {

        throw new NotImplementedException(
                "Snapshot operations are not not implemented for openstack");
    }

    /**
     * Returns false instead of throwing, unlike the other customization and clone methods, so
     * callers can ask without catching an exception.
     */
    @Override
    public boolean isCustomizationSpecSupported(String specName) {

        return false;
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        throw new NotImplementedException("Clone operations are not not implemented for openstack");

    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() throws RefreshError {
        try {
            // Throws before touching the source when createVmSource or setOsm has not run; every
            // RefreshError, including this one, is logged with its backtrace and rethrown
            // unchanged.
            if (osm == null) {
                throw new RefreshError("OpenStack connection problem");
            }
            return osm.getUnattachedVolumes();
        } catch (RefreshError e) {
            logger.warn("OpenStack source is null, can't get unattached volumes" + Log.backtrace(e));
            throw e;
        }
    }

    /**
     * Gets the VM based on its UUID
     */
    public VirtualMachine getVm(String uuid) throws IncompleteVmException, RefreshError {
        // Tries init once when not ready, then checks again; if still not ready it returns null
        // instead of throwing, and the failure message is throttled through
        // LogThrottler.logHourly.
        if (!ready()) {
            init();
        }
        if (ready()) {
            return osm.virtualMachine(uuid);
        } else {
            LogThrottler.logHourly(Log.Message.UI_GET_OPENSTACK_INFORMATION_FAILED,
                    "OpenStack keystone : " + keystoneAddr + " is null.");
            return null;
        }
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames,
            String[] vmIds, CloneDestParam destParam, boolean isTemplate, boolean retry,
            boolean forSyncVm) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Logs OpenStack exceptions.
     */
    public void logException(Throwable e) {
        // Logs at info level with the full backtrace; the constructor and updateCredentials use it
        // when address parsing fails.
        logger.info(String.format("OpenStack exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    public void setOsm(OpenStackVmSource testosm) {
        // Replaces the source directly without going through createVmSource, so no credentials or
        // mount point are involved.
        osm = testosm;
    }

    /**
     * Updates keystoneAddr, username, and password, then re-initializes
     */
    @Override
    public void updateCredentials(String host, String username, String password)
            throws RefreshError {

        try {
            // Uses the same parse-or-keep-raw fallback as the constructor; the mount point and
            // region are left unchanged.
            this.keystoneAddr = parseAddress(host, defaultPort, defaultPath);
        } catch (Throwable e) {
            logException(e);
            this.keystoneAddr = host;
        }
        this.username = username;
        this.password = password;

        // The fields are assigned before super.init() so that anything built during init reads the
        // new address and credentials.
        super.init();
    }

    @Override
    public String getHypervisorUuid() {
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // Returns null rather than an empty collection, so callers must check for null.
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return null;
    }
}
