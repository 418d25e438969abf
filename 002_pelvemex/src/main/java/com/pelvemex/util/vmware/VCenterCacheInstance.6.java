package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VasaUtil;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.pelvemex.vm.vcenter.VmwareVmFileFlags;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builds per-VM disk, chain-file and swap cache entries from vCenter device lists and file
 * layouts, limited to datastores on the appliance, and keeps each VM's VVol extent files by
 * vCenter uuid.
 */
public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    /**
     * Id given to files that have no disk uuid of their own, such as chain files and VVol extents.
     */
    public static final String NO_UUID = "pelvemex_generated_file_uuid".intern();

    public static final String PERSISTENT_DISK_LABEL = "persistent".intern();
    public static final String EMPTY_STRING = "".intern();
    private final Object cachedDatastoreLock = new Object();
    Map<String, DatastoreCacheObj> morToDatastoreCacheObjMap = new HashMap<>();
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();
    private Map<String, List<VmwareVirtualMachine.File>> vmUuidVVolFilesMap = new HashMap<>();

    /**
     * Results of the layout scan that are not file lookups: the swap file, if any, and the number
     * of snapshot data files.
     */
    class FileInformation
    {
        VirtualMachineFileLayoutExFileInfo swapFile = null;
        int snapshotDataFileCount = 0;
    }

    /**
     * Identity, support mode, description and disk mode read from one virtual disk backing.
     */
    protected class FileBackingInfoStruct
    {
        /**
         * Defaults used when the backing type is unknown: the generated-file marker as id,
         * supported, no description, and persistent mode.
         */
        String contentIdOrUuid = NO_UUID;
        String supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
        String description = EMPTY_STRING;
        String diskMode = PERSISTENT_DISK_LABEL;
    }

    /**
     * Unknown backing types start from the default struct, and handleUnrecognizedFileBacking then
     * gets to fill it in. Any struct whose id is still null afterwards, known or not, goes to
     * handleNullDiskId.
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
        if( info.contentIdOrUuid == null )
        {
            handleNullDiskId(fileBackingInfo, info, vmCacheObj, diskLabel, diskPath);
        }
        return info;
    }

    // Returns null for backing types that are not one of the known virtual disk formats.
    protected FileBackingInfoStruct getFileBackingInfoStruct(VirtualDeviceFileBackingInfo fileBackingInfo)
    {
        FileBackingInfoStruct info = new FileBackingInfoStruct();

        // Flat and sparse version 1 backings carry a content id, while version 2 and raw disk
        // mapping backings carry a uuid, so both end up in contentIdOrUuid. Only the flat formats
        // are marked supported.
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
            return null;
        }

        return info;
    }

    @VisibleForTesting
    protected void addDisksInternal(VirtualMachineCacheObj vmCacheObj, VirtualMachineFileLayoutEx layout,
            VirtualDevice[] devices)
    {
        // Both early returns happen before the VVol file list is reset and before the snapshot
        // flag is set, so nothing about this VM changes in those cases.
        if (devices == null || devices.length == 0)
        {
            return;
        }
        if (layout == null)
        {
            return;
        }
        Set<String> localNames = new HashSet<>();

        HashMap<Integer, VirtualMachineFileLayoutExDiskLayout> diskLookup = new HashMap<>();
        HashMap<Integer, VirtualMachineFileLayoutExFileInfo> fileLookup = new HashMap<>();
        HashMap<Integer, String> scsiLookup = new HashMap<>();
        FileInformation fileInformation = prepareFileLookup(layout, fileLookup);
        // Creates a fresh, empty VVol file list for this VM on every pass, replacing any earlier
        // one. It must happen before the device loop, because addDiskExtentFileForVVol and the
        // swap branch call get(...).add on this entry without checking for null.
        vmUuidVVolFilesMap.put(vmCacheObj.vcenterUuid, new ArrayList<VmwareVirtualMachine.File>());
        prepareDiskLookup(layout, diskLookup);
        prepareScsiLookup(devices, scsiLookup);

        for (VirtualDevice device : devices)
        {
            if (!(device instanceof VirtualDisk))
            {
                continue;
            }

            VirtualDisk virtualDisk = (VirtualDisk) device;
            VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
            if (!(backingInfo instanceof VirtualDeviceFileBackingInfo))
            {
                // Non-file backings are never cached. Whether they are logged is left to
                // okToLogInvalidFileBacking.
                if (okToLogInvalidFileBacking())
                {
                    Log.log(Log.Message.VCENTER_DEVICE_BACKING, new Object[]{backingInfo.toString()});
                }
                continue;
            }

            VirtualDeviceFileBackingInfo fileBackingInfo = (VirtualDeviceFileBackingInfo) backingInfo;
            // Disks with no datastore, or on a datastore not hosted by the appliance, are skipped
            // entirely. They add no datastore names to localNames.
            if (fileBackingInfo.getDatastore() == null
                    || !hostedByAppliance(fileBackingInfo.getDatastore()))
            {
                continue;
            }

            String diskPath = fileBackingInfo.getFileName();
            String hardDiskLabel = virtualDisk.getDeviceInfo().getLabel();
            final String diskLabel;
            // Disks on a controller found in scsiLookup are labelled "prefix:unit", so prefix P
            // with unit 2 gives "P:2". Disks on any other controller keep their device-info label.
            String busPrefix = scsiLookup.get(virtualDisk.getControllerKey());
            if (busPrefix != null)
            {
                diskLabel = busPrefix + ":" + virtualDisk.getUnitNumber();
            }
            else
            {
                diskLabel = hardDiskLabel;
            }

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

            DatastoreCacheObj diskDatastore = getLocalDatastoreByMor(fileBackingInfo.getDatastore().get_value());
            if (diskDatastore != null) {
                relativeMountDirectory = diskDatastore.getRelativeMountDirectory();
            }
            String realFilePath = getRealFilePath(diskPath, relativeMountDirectory);
            long fileId = VmPelvemexUuid.getFileId(realFilePath);
            // A file id of -1 means the descriptor was not found on the filesystem. This replaces
            // whatever support mode the backing type gave, and the replaced value is what gets
            // added to the VM below.
            if (-1 == fileId) {
                supportMode = VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS;
            }
            vmCacheObj.addFile(new VirtualMachineFileCacheObj(
                    new VirtualMachineCacheObjWithNoFiles(vmCacheObj),
                    diskLabel,
                    realFilePath,
                    VirtualMachineFileCacheObj.VmFileType.diskDescriptor,
                    diskUuid,
                    supportMode,
                    diskDescription,
                    fileId));

            vmCacheObj.addSupportMode(supportMode);
            vmCacheObj.addDescription(diskDescription);

            // Interning lets the many cache entries that repeat the same label or mode share one
            // string. A null value stays null.
            String diskLabelStr = diskLabel != null ? diskLabel.intern() : diskLabel;
            String diskModeStr = diskMode != null ? diskMode.intern() : diskMode;
            VirtualMachineCacheObj.Disk diskCacheObj =
                    new VirtualMachineCacheObj.Disk(diskUuid, diskLabelStr, diskModeStr, diskDatastore,
                            System.currentTimeMillis());
            vmCacheObj.addDisk(diskCacheObj);
            int key = virtualDisk.getKey();
            // Layout entries are matched by device key. A disk with no layout entry keeps only its
            // descriptor file.
            VirtualMachineFileLayoutExDiskLayout disk = diskLookup.get(key);
            if (disk != null)
            {
                VirtualMachineFileLayoutExDiskUnit[] diskUnits = disk.getChain();
                if (diskUnits == null)
                {
                    Log.log(Log.Message.VCENTER_SKIPPING_OVER_DISK_CHAIN, new Object[]{vmCacheObj.getName()});
                    // This skips only the chain files of this disk. Its descriptor and Disk entry
                    // are already recorded.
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
                        // A chain file can sit on a different datastore than its descriptor. It
                        // uses the disk's mount directory unless its own datastore name resolves
                        // to a local datastore.
                        String fileRelativeMountDirectory = relativeMountDirectory;
                        Datastore fileDiskDatastore = getLocalDatastore(fileDatastoreName);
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

                        // On a VVol datastore, each descriptor in the chain maps to a data VVol.
                        // That VVol's extent and the extents of all its snapshot VVols are added
                        // to the same disk.
                        if (diskDatastore != null && diskDatastore.getType().equals(Datastore.DatastoreType.VVOL) &&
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
                                 // The descriptor entry added above is kept even when no data VVol
                                 // is found. Only its extents are missing.
                                 tLogger.warn("Data VVOL not found for VM Id : " +
                                              vmCacheObj.vcenterUuid + " and disk descriptor file " +
                                              file.getName());
                            }
                        }
                    }
                }
            }
        }
        // The swap file is recorded only if its datastore name was also seen on one of this VM's
        // appliance-hosted disks or chain files. Swap on any other datastore is ignored.
        if (fileInformation.swapFile != null)
        {
            String path = fileInformation.swapFile.getName();
            String datastoreName = extractDatastoreName(path);
            if (datastoreName != null && localNames.contains(datastoreName))
            {
                String diskMountDirectory = null;
                Datastore diskDatastore = getLocalDatastore(datastoreName);
                if (diskDatastore != null) {
                    diskMountDirectory = diskDatastore.getRelativeMountDirectory();
                }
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
                if (diskDatastore != null && diskDatastore.getDatastoreType() != null &&
                        diskDatastore.getDatastoreType().equals(Datastore.DatastoreType.VVOL)) {
                    StorageObject swapVVol = VasaUtil.getSwapVVol(vmCacheObj.getVCenterUuid(), path);
                    if (swapVVol != null) {
                        String swapDiskFilePath = VasaUtil.getDiskExtentFilePathForVVol(swapVVol);
                        if (swapDiskFilePath != null) {
                            fileId = VmPelvemexUuid.getFileId(swapDiskFilePath);
                            // A swap extent is recorded only when its file id is found. An id of
                            // -1 means it is missing from the filesystem.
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
                                // This takes the text after the last '/'. A path with no '/' is
                                // used whole, because lastIndexOf returns -1.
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
        // The VM counts as having snapshots exactly when the layout scan counted at least one
        // snapshot data file.
        vmCacheObj.setHasSnapshots(fileInformation.snapshotDataFileCount != 0);
    }

    /**
     * Adds the extent file of a VVol to the disk and to the VM's VVol file list. The VM's list
     * entry must already exist, which addDisksInternal guarantees before its loop. A missing
     * extent path is skipped silently, and an id of -1 only logs a warning.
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
                vmUuidVVolFilesMap.get(vmCacheObj.vcenterUuid).add(vVolFile);
            }
            else
            {
                tLogger.warn("Disk extent file " + diskExtentFilePath + " VM with id "
                             + vmCacheObj.vcenterUuid + "not found on filesystem. Skipping this file.");
            }
        }
    }

    private Set<String> getLocalDatastoreNames()
    {
        Set<String> allDatastores = new HashSet<>();
        if (cachedDatastoreList != null)
        {
            // The lock guards iteration over cachedDatastoreList against concurrent replacement of
            // its contents.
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

    @VisibleForTesting
    protected DatastoreCacheObj getLocalDatastore(String name)
    {
        if (cachedDatastoreList != null)
        {
            synchronized (cachedDatastoreLock)
            {
                for (DatastoreCacheObj datastore : cachedDatastoreList)
                {
                    // The name must match exactly and the datastore must be on the appliance. A
                    // null name matches nothing and returns null.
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
     * Looks up by managed object reference value. Unlike getLocalDatastore, this does not check
     * isOnAppliance.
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
     * Maps each layout disk by its key, and a repeated key keeps the last entry. A null disk array
     * leaves the map empty.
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
}
