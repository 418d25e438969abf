package com.pelvemex.util.vmware;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.ComputeResourceNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.pelvemex.vm.vcenter.VmwareVmFileFlags;
import com.vmware.vim25.ArrayOfHostFileSystemMountInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    private final Object cacheSyncLock = new Object();
    private final Object cachedDatastoreLock = new Object();
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();
    private Map<String, List<VmwareVirtualMachine.File>> vmUuidVVolFilesMap = new HashMap<>();

    protected VCenterPerformanceInstance vCenterPerformance;

    private final Object connectionListLock = new Object();
    private Deque<VcConnection> connectionList = new LinkedList<>();

    private boolean ready = false;

    VmwareNodeCacheManager nodeCacheManager;

    /**
     * Per-disk result with defaults: no uuid, supported, empty description, persistent mode. The
     * handlers below overwrite single fields.
     */
    protected class FileBackingInfoStruct {
        String contentIdOrUuid = NO_UUID;
        String supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
        String description = EMPTY_STRING;
        String diskMode = PERSISTENT_DISK_LABEL;
    }

    // Removes retired connections that are no longer in use from the list and logs them out.
    int garbageCollectConnections() {
        List<VcConnection> disconnectList = new ArrayList<VcConnection>();

        synchronized (connectionListLock) {
            for (VcConnection v : connectionList) {
                // Only connections that are both retired and not in use are collected. A retired
                // connection still in use stays until a later pass sees its count reach 0.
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

        // Logout happens after connectionListLock is released, so slow network calls don't block
        // other threads that need the connection list. The retired connections were already
        // removed above, so no other thread can hand them out.
        if (disconnectList.size() > 0) {
            for (VcConnection v : disconnectList) {
                try {
                    tLogger.info("VcConnection: logging out: " + v.toString());
                    if ((v.getServiceInstance() != null) && (v.getServiceInstance().getServerConnection() != null)) {
                        v.getServiceInstance().getServerConnection().logout();
                        if(v.getServiceInstance().getServerConnection().getVimService() != null) {
                            // Logs the hash of the session string rather than the session string
                            // itself.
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

        // This size is read after the lock is released.
        return connectionList.size();
    }

    public boolean isReady() {
        return ready;
    }

    public void setIsReady() {
        ready = true;
    }

    public void destroy() {
        synchronized (cacheSyncLock) {
            tLogger.debug("destroy(): Got cacheSyncLock");
            // Readiness is cleared and stats collection stopped under cacheSyncLock before any
            // connection is touched.
            ready = false;
            nodeCacheManager.clear();
            vCenterPerformance.stopCollection();
            tLogger.debug("destroy(): stats collection stopped, releasing cacheSyncLock");
        }

        tLogger.debug("Destroying vCenter connections.");
        synchronized (connectionListLock) {
            // Each connection is logged out with errors logged and ignored, so one failure doesn't
            // stop the rest. The list itself is not cleared here.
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
            VirtualNode parentNode = newNodeCacheManager
                    .createNode(clusterEntity, parentEntity);
            // parentNode is the node created for the compute resource itself. When its type is
            // ClusterComputeResource, every host under it is marked as not standalone.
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
            if (resourcePoolMOR != null) {
                try {
                    ResourcePool resourcePool =
                            (ResourcePool) MorUtil.createExactManagedEntity(
                                    connection.getServiceInstance().getServerConnection(),
                                    resourcePoolMOR);
                    newNodeCacheManager.createNode(resourcePool, null);
                    if (resourcePool != null) tLogger.debug(resourcePool.getMOR().get_value());
                    ResourcePool[] pools = null;
                    // Only the root pool and its direct child pools get nodes here.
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

    void buildHostNodeCache(
            NavigatorResult cachedHosts,
            VmwareNodeCacheManager newNodeCacheManager,
            VcConnection connection) throws VirtualMachineManager.ConnectionError {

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
                // A host with no mount info gets no node at all.
                if (mountInfo != null && mountInfo.length != 0) {
                    boolean onAppliance = false;
                    for (int j = 0; j < mountInfo.length; j++) {
                        HostFileSystemVolume fsv = mountInfo[j].getVolume();
                        // Only NAS mounts count. Other volume types never make a host
                        // on-appliance.
                        if (fsv instanceof HostNasVolume) {
                            HostNasVolume v = (HostNasVolume) fsv;
                            String ip = v.getRemoteHost();
                            //the remote host is represented in terms of IP
                            //but it could be a name so we will get only the IP here
                            try {
                                InetAddress inetAddr = InetAddress.getByName(ip);
                                ip = inetAddr.getHostAddress();
                            } catch (Exception ex) {
                                // If the name can't be resolved, the raw remoteHost string is
                                // compared against the local IPs instead. The throttled log is
                                // keyed by that string.
                                LogThrottler.logDebug(tLogger, ip, "Failed to resolve remoteHost: " + ip + ", " + ex.toString());
                            }
                            // One matching NAS mount is enough, so the scan stops at the first
                            // match.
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
                    ComputeResourceNode node = (ComputeResourceNode) newNodeCacheManager.createNode(entity, parentEntity);
                    node.setIsOnAppliance(onAppliance);
                    node.setPerformanceInstance(vCenterPerformance);
                }
            }
        }
    }


    public Collection<DatastoreCacheObj> getAllDatastores() {
        synchronized (cachedDatastoreLock) {
            // Returns a copy, so callers can iterate without holding cachedDatastoreLock while
            // deletes go on.
            return new ArrayList<DatastoreCacheObj>(cachedDatastoreList);
        }
    }

    public void deleteDatastore(String dsMor) {
        synchronized (cachedDatastoreLock) {
            for (Iterator<DatastoreCacheObj> i = cachedDatastoreList.iterator(); i.hasNext(); ) {
                DatastoreCacheObj ds = i.next();
                // Removes only the first datastore whose MOR matches. A null dsMor matches
                // nothing.
                if ((ds.getDatastoreMOR() != null) && ds.getDatastoreMOR().equals(dsMor)) {
                    i.remove();
                    break;
                }
            }
        }
    }

    public DatastoreCacheObj getDatastore(String id) {
        // Blank ids return null without taking the lock. Otherwise this is a linear scan that
        // returns the first match.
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

    public DatastoreCacheObj getDatastoreByName(String dsName) {
        // Same rules as getDatastore, matched on the exact (case-sensitive) name.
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

    public void addAllFilesToVm(VmwareVirtualMachine target, NavigatorResult cachedVms, int vmIndex) {
        Set<String> localNames = getLocalDatastoreNames();

        VirtualMachineFileLayoutEx layout = (VirtualMachineFileLayoutEx) cachedVms.getPropertyValue(vmIndex, "layoutEx");
        if (layout == null) {
            tLogger.debug("Null layout for VM '" + target.name() + "' uuid:" + target.uuid());
            return;
        }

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
            // Log files are never added to the VM.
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
                    // Unknown file types are skipped. With assertions enabled (-ea), this stops
                    // instead.
                    assert false : files[f].name + " is marked as unknown.";
                }
                else {
                    String datastoreName = extractDatastoreName(path);
                    // A file counts as on a datastore only if its path names one of the local
                    // datastores. Otherwise it is recorded with fileNotOnDatastore.
                    if (datastoreName != null && localNames.contains(datastoreName)) {
                        if (tmpDatastoreName == null) {
                            tmpDatastoreName = datastoreName;
                        }
                        if (flags.getType() == VmFileFlags.Type.config) {
                            // For the config file, config.files.vmPathName takes precedence over
                            // the layoutEx path when present.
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
                        String extractedPath = getRealFilePath(path, relativeMountDirectory);
                        long fileId = VmPelvemexUuid.getFileId(extractedPath);
                        // A file id of -1 means the path under the datastore's relative mount
                        // directory gave no id. The file is then recorded as not on the datastore,
                        // using the path built without the mount directory.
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

        // VVol VMs also get the files cached in vmUuidVVolFilesMap for their uuid. These are added
        // without the datastore checks above.
        if(target.getHypervisorType() == HypervisorType.VMWARE_VVOL) {
            List<VmwareVirtualMachine.File> vvolFiles = vmUuidVVolFilesMap.get(target.uuid());
            if(CollectionUtils.isNotEmpty(vvolFiles)) {
                for (VmwareVirtualMachine.File vvolFile : vvolFiles) {
                    target.addFile(vvolFile);
                }
            }
        }
        // These run only after every file, including VVol files, has been added. They are skipped
        // entirely when layoutEx or its file list is null.
        target.computeVmOnlyFiles();
        target.computeSupportMode();
        target.includeCtkFilesIfConfigured();
    }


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

    private void checkSupportMode(Collection<VirtualMachine> vmList) {
        ArrayList<VirtualMachine> unsupportedVms = new ArrayList<>();
        ArrayList<VirtualMachine> vmsMissingDisks = new ArrayList<>();

        for (VirtualMachine vm : vmList) {
            // Unrecognized and partial disk formats are reported as unsupported. Missing disks and
            // recovery placeholders share the missing-disks path. Other modes go to neither list.
            if ((vm.supportMode() == SupportMode.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT) ||
                    (vm.supportMode() == SupportMode.SUPPORT_MODE_PARTIAL_DISK_FORMAT)) {
                unsupportedVms.add(vm);
            } else if ((vm.supportMode() == SupportMode.SUPPORT_MODE_MISSING_DISKS) ||
                    (vm.supportMode() == SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM)) {
                vmsMissingDisks.add(vm);
            }
        }

        // Both handlers are called even when their list is empty.
        handleUnsupportedVms(unsupportedVms);

        handleVmsMissingDisks(vmsMissingDisks);
    }

    /**
     * Shared by handleUnrecognizedFileBacking, handleNullDiskId and handleEmptyVcenterId, so the
     * three messages are throttled together rather than each on its own clock. Starts at 0, so the
     * first call logs.
     */
    private long lastInvalidFileBackingTime = 0;

    protected boolean okToLogInvalidFileBacking() {
        long lowThresholdMs = 5 * 60 * 1000; // 5 minutes
        long highThresholdMs = 6 * 60 * 60 * 1000; // 6 hours
        long currentTime = System.currentTimeMillis();
        if ((lastInvalidFileBackingTime <= currentTime - lowThresholdMs) &&
                (lastInvalidFileBackingTime >= currentTime - highThresholdMs)) {
            return false;
        }
        lastInvalidFileBackingTime = currentTime;
        return true;

    }

    protected void handleUnrecognizedFileBacking(VirtualDeviceFileBackingInfo fileBackingInfo,
                                                 FileBackingInfoStruct output,
                                                 VirtualMachineCacheObj vmCacheObj,
                                                 String diskLabel, String diskPath) {
        // The disk is marked unrecognized every time. Only the log message is throttled.
        output.supportMode = VirtualMachineCacheObj.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
        if (okToLogInvalidFileBacking()) {
            Log.log(Log.Message.VCENTER_UNRECOGNIZED_FILE_BACKING_INFO,
                    fileBackingInfo.toString(),
                    vmCacheObj.getName(), diskLabel, diskPath);
        }
    }

    protected void handleNullDiskId(VirtualDeviceFileBackingInfo fileBackingInfo,
                                    FileBackingInfoStruct output,
                                    VirtualMachineCacheObj vmCacheObj,
                                    String diskLabel, String diskPath) {
        // Keeps the synthesized name within 64 characters. 8 covers "pelvemex-" (7) plus "-" (1).
        // Example: with diskLabel "Hard disk 1" (11 chars), maxLen is 45, so a longer VM name is
        // cut to 45 and the result is 7 + 45 + 1 + 11 = 64.
        int maxLen = 64 - diskLabel.length() - 8; // 8 = length("pelvemex-" + "-")
        String name = vmCacheObj.getName();
        if ((name != null) && (name.length() > maxLen)) {
            name = name.substring(0, maxLen);
        }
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
        vmCacheObj.vcenterUuid = synthesizedName;
        if (okToLogInvalidFileBacking()) {
            Log.log(Log.Message.VCENTER_EMPTY_UUID_CONTINUING_ANYWAY,
                    vmCacheObj.getName(), synthesizedName);
        }
    }

    protected boolean okToLogUnsupportedVms(long lastAlertTimeMillis) {
        // With the L suffix the period is computed as a long: 604,800,000 ms.
        long reportingPeriodMs = 7 * 24 * 60 * 60 * 1000L; // 7 days
        long currentTimeMillis = System.currentTimeMillis();
        long reportThresholdMs = currentTimeMillis - reportingPeriodMs;

        // True once at least 7 days have passed since lastAlertTimeMillis. A value of 0 always
        // allows the report.
        return (lastAlertTimeMillis <= reportThresholdMs);
    }

    protected String toListOfNames(List<VirtualMachine> unsupportedVms) {
        // An empty list gives null, not an empty string. Otherwise names are joined with ", ", for
        // example "vm1, vm2, vm3".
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
}
