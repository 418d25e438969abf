/*
 * Abstract base for the OpenStack sources that the cached manager refreshes from. getInstance
 * always builds an OpenStackJCloudWrapper, and the static test helpers delegate to that wrapper's
 * static methods. readMountPointFiles lists mount directories through a file-operations service
 * that is created once and shared, and checkMountExists turns its failures into false.
 * handleOpenStackException turns client exceptions into the manager's RefreshError kinds, while
 * subclasses supply the VM, volume and stats lookups, using VmInfo and VolumeInfo as plain field
 * holders.
 */
package com.pelvemex.vm.openstack;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.log4j.Logger;

/**
 * Source of OpenStack information
 */
public abstract class OpenStackVmSource implements CachedVirtualMachineManager.VmSource {

    protected final static Logger logger = Logger.getLogger("openstack");
    /**
     * Package-private back-reference to the owning manager, passed to every ConnectionError that
     * handleOpenStackException throws.
     */
    OpenStackVirtualMachineManager manager;
    /**
     * Static, so one service instance is shared by all sources once getFileOperationService has
     * created it.
     */
    protected static FileOperations.Iface fileOperationsService;

    public static OpenStackVmSource getInstance(String addr, String tenant, String username,
            String password, String mountPt, String region, OpenStackVirtualMachineManager manager)
            throws VirtualMachineManager.ProcessingError, VirtualMachineManager.RefreshError {

        // Any exception from the wrapper constructor, checked or not, becomes a ProcessingError
        // that keeps the cause.
        try {
            logger.info("OpenStackVersion");
            return new OpenStackJCloudWrapper(addr, tenant, username, password, mountPt, region,
                    manager);
        } catch (Exception e) {
            throw new VirtualMachineManager.ProcessingError("Cannot connect to OpenStack", e);
        }
    }

    /**
     * Inner classes, so instances need an enclosing source; getVolumes leaves the element type to
     * the subclass.
     */
    protected abstract class VmInfo {

        public String uuid;
        public long createTime;
        public long updateTime;
        public String flavor;
        public String hostId;
        public String hostName;
        public String image;
        public String name;
        public String status;
        public String tenantId;
        public String serverId;

        abstract List<?> getVolumes();
    }

    protected abstract class VolumeInfo {

        public String id;
        public String status;
        public int size;
        public String zone;
        public long createTime;
        public String volumeType;
        public String name;
        public String volumeName;
        public String path;
        public String snapshotId;
    }

    @Override
    public abstract VirtualDisk.DiskStats getDiskStats(String vmUuid, String diskUuid)
            throws VirtualMachineManager.RefreshError;

    @Override
    public abstract VirtualMachine.VmStats getVmStats(String uuid) throws VirtualMachineManager.RefreshError;

    @Override
    public Collection<VirtualMachine> allVirtualMachines() throws VirtualMachineManager.RefreshError {
        // No caching here: each call runs a fresh getVms in the subclass.
        return getVms();
    }

    /**
     * Wrapper function for VM refresh.
     */
    protected abstract List<VirtualMachine> getVms() throws VirtualMachineManager.RefreshError;

    protected abstract List<VirtualDisk> getUnattachedVolumes() throws VirtualMachineManager.RefreshError;

    protected static FileOperations.Iface getFileOperationService() {
        // Created lazily on first use; later calls return the same instance.
        if (fileOperationsService == null) {
            fileOperationsService = ServiceFactory.getFileOperationsService();
        }
        return fileOperationsService;
    }


    public static String getVersion(String keystoneAddr, String username, String password,
            String mountPt) throws Exception {
        return OpenStackJCloudWrapper.getVersion(keystoneAddr, username, password);
    }

    public static boolean testRegion(String keystoneAddr, String username, String password,
            String region) throws Exception {
        return OpenStackJCloudWrapper.testRegion(keystoneAddr, username, password, region);
    }
    public static void testApiEndpoints(String keystoneAddr, String tenant, String username,
            String password, String mountPt, String region) throws Exception {
       	OpenStackJCloudWrapper.testApiEndpoints(keystoneAddr, tenant, username, password, mountPt, region);
    }

    /**
     * Returns true only if readMountPointFiles succeeds for every listed mount; a blank argument,
     * a readdir error or an empty directory all give false, logged at debug level.
     */
    protected static boolean checkMountExists(String addr, String mount) {
        try {
            readMountPointFiles(mount);
        } catch (Exception e) {
            logger.debug("Mount point [" + mount + "] does not exists for OpenStack [" + addr + "]");
            return false;
        }
        return true;
    }

    /**
     * Accepts a comma-separated list; for "a,b" it reads a and then b, stops at the first mount
     * that fails, and on success returns only the entries of the last mount read.
     */
    protected static List<FileAttr> readMountPointFiles(String mountPts) throws Exception {
        FileOperationsReaddirResult readdirResult = null;
        List<String> mounts = null;
        if (StringUtils.isNotBlank(mountPts)) {
            mounts = Util.sanitizeCommaSeparatedList(mountPts);
            for (String mount : mounts) {
                try {
                    logger.debug("Checking if mount point exists [" + mount + "]");
                    readdirResult = getFileOperationService().readdir(mount);
                } catch (Exception e) {
                    // Any service exception is wrapped in a plain Exception, so callers cannot
                    // tell it apart from the empty-result failure below.
                    throw new Exception(e);
                }

                // A mount counts as present only when readdir returns a result, reports NO_ERROR
                // and lists at least one entry.
                if (readdirResult == null
                        || readdirResult.errorCode != FileOperationsErrorCode.NO_ERROR
                        || CollectionUtils.isEmpty(readdirResult.dirEntries)) {
                    logger.debug("Thrift readdir returned null ot Files are empty");
                    throw new Exception("Thrift readdir returned null ot Files are empty");
                }
            }
            return readdirResult.dirEntries;
        }
        throw new Exception("Mount point cant be null or empty");
    }

    /**
     * Always throws: the error is logged, then the exception is mapped by type, and the message
     * joins the action and cause, e.g. action "listing servers" with "timeout" gives "Exception
     * while listing servers: timeout".
     */
    protected void handleOpenStackException(Exception e, String action) throws VirtualMachineManager.RefreshError {
        logger.error(String.format("OpenStack exception: %s %s", e.toString(), Log.backtrace(e)));

        String msg = "Exception while " + action + ": " + e.getMessage();

        // HttpResponseException, ClientProtocolException and NoRouteToHostException become
        // ConnectionError, a GeneralSecurityException becomes InvalidCredentials with a fixed
        // message, and anything unmatched becomes a ProcessingError with the cause attached.
        if (e instanceof HttpResponseException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        }

        // Convert the exception to one of the RefreshErrors

        if (e instanceof MalformedURLException) {
            throw new VirtualMachineManager.ProcessingError(msg, e);
        }
        if (e instanceof GeneralSecurityException) {
            throw new com.pelvemex.vm.VirtualMachineManager.InvalidCredentials(
                    "Invalid Credentials");
        }
        // An existing RefreshError passes through unchanged, so errors already sorted by a
        // subclass keep their kind.
        if (e instanceof VirtualMachineManager.RefreshError) {
            throw (VirtualMachineManager.RefreshError) e;
        }
        if (e instanceof ClientProtocolException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        }
        if (e instanceof NoRouteToHostException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        }
        throw new VirtualMachineManager.ProcessingError(msg, e);
    }

    private Integer getStatusCode(Exception e) {
        return null;
    }
}
