/*
 * Static helpers over the VM inventory: they gather virtual disks, including each VM's swap file,
 * from a VirtualMachineManager or a VM collection, build "vmUuid/diskUuid" string keys and maps
 * keyed by them, convert between those keys and the generated IPC VirtualDisk, and find flat
 * extent files and folders from paths. The key builders and createVirtualDisk use the same "/"
 * separator, so a key built here can be split back into its two ids. Other helpers look VMs up
 * through the HypervisorMultiplexor singleton, read the current service groups to decide whether a
 * VM is under synchronous replication and whether an operation or clone on it is allowed, and
 * check snapshot consistency support.
 */
package com.pelvemex.vm;

import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.syncvm.vmware.SyncVmWorkflow;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VirtualMachineUtil {

    /**
     * The key builders below write the same "/" as a literal rather than through this constant.
     */
    public static final String VDISK_SEPARATOR = "/";

    protected static Logger logger = Logger.getLogger("util");

    /**
     * Disks of each VM are appended in order, then that VM's swap file if it has one; no
     * deduplication is done.
     */
    public static Collection<VirtualDisk> allVirtualDisks(VirtualMachineManager manager) {
        ArrayList<VirtualDisk> out = new ArrayList<VirtualDisk>();
        for (VirtualMachine m : manager.allVirtualMachines()) {
            out.addAll(m.disks());
            VirtualDisk swap = m.swapFile();
            if (swap != null) {
                out.add(swap);
            }
        }
        return out;
    }

    /**
     * A null VM yields an empty list. Disks with a null uuid are skipped, but the swap file's uuid
     * is added as returned.
     */
    public static Collection<String> virtualDiskUuids(VirtualMachine vm) {
        ArrayList<String> out = new ArrayList<String>();
        if (vm != null) {
            for (VirtualDisk d : vm.disks()) {
                if (d.uuid() != null) {
                    out.add(d.uuid());
                }
            }

            VirtualDisk swap = vm.swapFile();
            if (swap != null) {
                out.add(swap.uuid());
            }
        }
        return out;
    }

    /**
     * The manager can return more than one VM for a uuid, so the disk uuids of all of them are
     * concatenated, duplicates kept.
     */
    public static Collection<String> virtualDiskUuids(VirtualMachineManager manager, String vmUuid) {
        Collection<String> allVdUuids = new ArrayList<String>();
        Collection<VirtualMachine> allVirtualMachines = manager.allVirtualMachinesByUuid(vmUuid);
        for (VirtualMachine vm : allVirtualMachines) {
            allVdUuids.addAll(virtualDiskUuids(vm));
        }
        return allVdUuids;
    }

    /**
     * Format is vmUuid/diskUuid: VM "a1" with disk "d7" gives "a1/d7", the same shape the String
     * overload and virtualDiskMap produce.
     */
    public static String virtualDiskKey(VirtualMachine m, VirtualDisk d) {
        return m.uuid() + "/" + d.uuid();
    }

    /**
     * Returns the map key for a given data point: the vCenter uuid for a VM
     * data point, or the vCenter uuid combined with the disk uuid for a
     * virtual disk data point.
     *
     * @param dp
     */
    public static String buildDataPointMapKey(PerfStatsNormalizedDataPoint dp) {
        // Any data point that is not a VM point is cast to the virtual-disk type, so another
        // subtype would fail with ClassCastException.
        String vCenterUuid = getVCenterUuidFromDataPoint(dp);
        return (dp instanceof PerfStatsNormalizedVmDataPoint) ? vCenterUuid :
            virtualDiskKey(vCenterUuid, ((PerfStatsNormalizedVdDataPoint) dp).vdisk_uuid);
    }

    /**
     * Each subtype declares its own vcenter_uuid field, hence the instanceof dispatch instead of
     * one shared read.
     */
    public static String getVCenterUuidFromDataPoint(PerfStatsNormalizedDataPoint dp) {
        return (dp instanceof PerfStatsNormalizedVmDataPoint) ? ((PerfStatsNormalizedVmDataPoint) dp).vcenter_uuid
            : ((PerfStatsNormalizedVdDataPoint) dp).vcenter_uuid;
    }

    /**
     * Builds a virtual disk key from a VM uuid and a virtual disk uuid.
     *
     * @param vm_uuid
     * @param vd_uuid
     */
    public static String virtualDiskKey(String vm_uuid, String vd_uuid) {
        // A null argument becomes the text "null" through string concatenation.
        return vm_uuid + "/" + vd_uuid;
    }

    /**
     * Joins the IPC disk's vm_id and vdisk_id with "/", the inverse of createVirtualDisk.
     */
    public static String virtualDiskKeyWithPelvemexId(com.pelvemex.ipc.generated.VirtualDisk vd) {
        return vd.vm_id + "/" + vd.vdisk_id;
    }

    /**
     * vm_id comes from translating the instance uuid through the UuidAssociation, while the disk
     * uuid is stored unchanged.
     */
    public static com.pelvemex.ipc.generated.VirtualDisk createPelvemexVirtualDisk(String instanceVmUuid, String vdUuid,
            UuidAssociation uuidAssociation) {
        com.pelvemex.ipc.generated.VirtualDisk vd = new com.pelvemex.ipc.generated.VirtualDisk();
        vd.vm_id = uuidAssociation.getPelvemexUuid(instanceVmUuid);
        vd.vdisk_id = vdUuid;

        return vd;
    }

    public static com.pelvemex.ipc.generated.VirtualDisk createVirtualDisk(String virtualDiskKey) {
        com.pelvemex.ipc.generated.VirtualDisk vd = new com.pelvemex.ipc.generated.VirtualDisk();
        // Splits on "/" and keeps the first two fields: "a1/d7" gives vm_id "a1" and vdisk_id
        // "d7"; a key without "/" makes index 1 throw ArrayIndexOutOfBoundsException, and fields
        // after a second "/" are dropped.
        vd.vm_id = virtualDiskKey.split("/")[0];
        vd.vdisk_id = virtualDiskKey.split("/")[1];

        return vd;
    }

    /**
     * Null disks, and disks whose VM or own uuid is null, are logged and left out; a later disk
     * with the same key replaces the earlier one without the duplicate log the collection overload
     * writes.
     */
    public static Map<String, VirtualDisk> virtualDiskMap(VirtualMachineManager manager) {
        Map<String, VirtualDisk> hList = new HashMap<String, VirtualDisk>();
        for (VirtualMachine m : manager.allVirtualMachines()) {
            for (VirtualDisk d : m.disks()) {
                // better error message in case the virtual disk is null or empty
                if (d == null) {
                    // Picks the most identifying label available: uuid, else name, else toString.
                    String vmName = (m.uuid() != null) ? m.uuid() : (m.name() != null) ? m.name() : m.toString();
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID,
                            new Object[]{"VirtualDisk is null or empty for m '" + vmName + "'"});
                } else {
                    if ((m.uuid() != null) && (d.uuid() != null)) {
                        String key = m.uuid() + "/" + d.uuid();
                        hList.put(key, d);
                    } else {
                        Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID, new Object[]{d.toString()});
                    }

                }
            }
            // The swap file is keyed after the VM's disks, so it replaces a disk entry with the
            // same key.
            VirtualDisk s = m.swapFile();
            if (s != null) {
                String key = m.uuid() + "/" + s.uuid();
                hList.put(key, s);
            }
        }
        return hList;
    }

    /**
     * When VMs share a uuid the last one's name wins, and a null uuid becomes the HashMap's null
     * key.
     */
    public static Map<String, String> virtualMachineNameMap(Collection<VirtualMachine> vms) {
        Map<String, String> out = new HashMap<String, String>();
        for (VirtualMachine m : vms) {
            out.put(m.uuid(), m.name());
        }
        return out;
    }

    /**
     * Output has one entry per input uuid in the same order; uuids the manager can't resolve get
     * "unknown" so positions still line up.
     */
    public static Collection<String> virtualMachineNames(VirtualMachineManager vmm, Collection<String> uuids) {
        ArrayList<String> out = new ArrayList<String>();
        for (String uuid : uuids) {
            VirtualMachine vm = vmm.virtualMachineByUuid(uuid);
            if (vm == null) {
                out.add("unknown");
            } else {
                out.add(vm.name());
            }
        }
        return out;
    }

    /**
     * Returns the current performance of the first disk whose uuid matches; an unknown VM or disk
     * gives a new default DiskStats rather than null. The swap file is not searched.
     */
    public static VirtualDisk.DiskStats getStatsForDiskCurrent(VirtualMachineManager manager, String vmUUID, String vdUUID) {
        VirtualMachine vm = manager.virtualMachineByUuid(vmUUID);
        if (vm != null) {
            Collection<VirtualDisk> disks = vm.disks();
            for (VirtualDisk d : disks) {
                if (d.uuid() != null && d.uuid().equals(vdUUID)) {
                    return d.currentDiskPerformance();
                }
            }
        }
        return new VirtualDisk.DiskStats();
    }

    /**
     * If any base extents exist only they are searched, otherwise the data files are; the first
     * path ending in "-flat.vmdk" wins, and null means none matched.
     */
    public static String findFlatFilePath(VirtualDisk vd) {
        if (!vd.baseExtents().isEmpty()) {
            for (VirtualMachineFile file : vd.baseExtents()) {
                if (file.path().endsWith("-flat.vmdk")) {
                    return file.path();
                }
            }
        } else {
            for (VirtualMachineFile file : vd.dataFiles()) {
                if (file.path().endsWith("-flat.vmdk")) {
                    return file.path();
                }
            }
        }
        return null;
    }

    /**
     * True at the first file of any disk typed as a disk extent or descriptor; null or empty disk
     * and file collections, and files without flags, count as no match.
     */
    public static boolean hasVMDKFile(Collection<VirtualDisk> disks) {
        if (CollectionUtils.isNotEmpty(disks)) {
            for (VirtualDisk disk : disks) {
                Collection<VirtualMachineFile> vmFiles = disk.files();
                if (CollectionUtils.isNotEmpty(vmFiles)) {
                    for (VirtualMachineFile vmFile : vmFiles) {
                        if (vmFile.flags() != null
                                && (vmFile.flags().getType() == VmFileFlags.Type.diskExtent || vmFile.flags().getType() == VmFileFlags.Type.diskDescriptor)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Return all virtual disks associated with this virtual machine,
     * and the swap file, too, if there is one.
     */
    public static Collection<VirtualDisk> virtualDisksAndSwap(VirtualMachine vm) {
        // Without a swap file the VM's own disk collection is handed back as is; only with one is
        // a new list built here, holding the disks followed by the swap.
        VirtualDisk swap = vm.swapFile();
        if (swap != null) {
            ArrayList<VirtualDisk> ret = new ArrayList<VirtualDisk>(vm.disks());

            ret.add(swap);
            return ret;
        } else {
            return vm.disks();
        }
    }

    /**
     * create a hash map for disks of all VMs
     */
    public static Map<String, VirtualDisk> virtualDiskMap(Collection<VirtualMachine> allVms) {
        // Same keys and skip rules as the manager overload, except that a key seen twice is logged
        // before the later disk replaces the earlier one.
        Map<String, VirtualDisk> hList = new HashMap<String, VirtualDisk>();
        for (VirtualMachine m : allVms) {
            for (VirtualDisk d : m.disks()) {
                // better error message in case the virtual disk is null or empty
                if (d == null) {
                    String vmName = (m.uuid() != null) ? m.uuid() : (m.name() != null) ? m.name() : m.toString();
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID,
                            new Object[]{"VirtualDisk is null or empty for m '" + vmName + "'"});
                } else {
                    if ((m.uuid() != null) && (d.uuid() != null)) {
                        String key = virtualDiskKey(m.uuid(), d.uuid());

                        // report duplicate disk keys
                        if (hList.get(key) != null) {
                            Log.log(Log.Message.VCACHE_DUP_DISK_UUID, new Object[]{key});
                        }

                        hList.put(key, d);
                    } else {
                        Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID, new Object[]{d.toString()});
                    }
                }
            }
            VirtualDisk s = m.swapFile();
            if (s != null) {
                // The swap entry skips the duplicate log, so it overwrites a clashing disk entry
                // silently.
                String key = virtualDiskKey(m.uuid(), s.uuid());
                hList.put(key, s);
            }
        }
        return hList;
    }

    /**
     * Extracts the timestamp of the first data point in the list.
     *
     * @param list
     */
    public static Date extractTimestamp(ArrayList<? extends PerfStatsNormalizedDataPoint> list) {
        // Null list, empty list or null first element all give null.
        Date dataPointTimestamp = null;
        if ((list != null) && (list.size() > 0)) {
            PerfStatsNormalizedDataPoint tmpDp = list.get(0);
            if (tmpDp != null) {
                dataPointTimestamp = tmpDp.sample_ts;
            }
        }
        return dataPointTimestamp;
    }

    public static String removeTrailingSlash(String path) {
        String localPath = path;
        // Loops to strip every trailing slash: "a/b//" becomes "a/b", "/" becomes the empty
        // string, null passes through.
        while ((localPath != null) && localPath.endsWith("/")) {
            localPath = localPath.substring(0, localPath.length() - 1);
        }
        return localPath;
    }

    /**
     * Both lookups go through the HypervisorMultiplexor singleton, so they reflect its inventory
     * at call time.
     */
    public static boolean hasVirtualMachineByUuid(String uuid) {
        return HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid) != null;
    }

    public static VirtualMachine getVirtualMachineByUuid(String uuid) {
        return HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
    }

    /**
     * Extracts the folder portion (without file name) of the given path.
     *
     * @param filepath
     * @return folder extracted from the filepath, or null if there is none
     */
    public static String extractFolder(String filepath) {
        String folder = null;
        if (filepath != null) {
            // The folder is everything before the last separator. A path without
            // any separator (e.g. foo.vmdk) has no folder and yields null.
            int lastIndex = filepath.lastIndexOf(File.separatorChar);
            // Uses the platform File.separatorChar, not the "/" of disk keys, so where the
            // separator is a backslash a "/"-only path yields null.
            if (lastIndex != -1) {
                folder = filepath.substring(0, lastIndex);
            }
        }

        return folder;
    }

    public static boolean isSyncVm(String vmName) {
        // The name is trimmed before the prefix test, so leading whitespace doesn't hide a sync
        // VM; null or blank names are never sync VMs.
        if ((StringUtils.isNotBlank(vmName)) && (vmName.trim().startsWith(SyncVmWorkflow.SYNCVM_TEMP_VM_PREFIX))) {
            return true;
        }
        return false;
    }

    public static boolean isSyncReplSupported(VirtualMachine vm) {
        // Reads the current service groups from the manager singleton on every call.
        return ServiceGroupHelper.isVmBelongToSyncRepl(ServiceGroupManagerImpl.getInstance().getServiceGroups(), vm);
    }

    public static ServiceGroup getSyncReplServiceGroup(VirtualMachine vm) {
        return ServiceGroupHelper.getSyncReplServiceGroup(ServiceGroupManagerImpl.getInstance().getServiceGroups(), vm);
    }

    public static String getSyncReplSubmount(VmwareVirtualMachine vm) {
        // Casts to GenericServiceGroup to reach the submount; a VM with no sync-repl group returns
        // null.
        GenericServiceGroup syncReplSG = (GenericServiceGroup)getSyncReplServiceGroup(vm);
        if (syncReplSG == null) {
            return null;
        }
        return syncReplSG.getSyncReplSubmount();
    }

    public static void validateSyncReplOperationForClones(VirtualMachine sourceVM, CloneDestParam cloneDestParam)
            throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        // First applies validSyncReplOperation, then requires the clone destination datastore name
        // to equal the source VM's datastore name, a blank source name also rejecting; VMs outside
        // a generic sync-repl group pass unchecked.
        ServiceGroup svg = validSyncReplOperation(sourceVM);
        if (svg != null && svg instanceof GenericServiceGroup) {
            Set<Datastore> dss = sourceVM.getDatastores();
            // The assert runs only with JVM assertions enabled; otherwise the loop checks every
            // datastore the VM reports.
            assert (CollectionUtils.isNotEmpty(dss) && dss.size() == 1) : "Datastore for SyncRepl VM is empty of more than 1";
            for (Datastore ds : dss) {
                if (StringUtils.isBlank(ds.getName()) || !ds.getName().equals(cloneDestParam.getDatastoreName())) {
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("In this release, synchronously replicated VM '"
                            + sourceVM.name() + "' can't be cloned outside the source synchronously replicated datastore.");
                }
            }
        }
    }

    public static ServiceGroup validSyncReplOperation(VirtualMachine sourceVM)
            throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        // Throws only for a GenericServiceGroup with a sync-repl config: when this side isn't
        // primary, or when the VM spans more than one datastore, a null or empty datastore set
        // passing that second check. The group is returned even when no check applied, so callers
        // can apply further rules to it.
        ServiceGroup svg = ServiceGroupHelper.getSyncReplSvgForVm(sourceVM);
        if (svg != null && svg instanceof GenericServiceGroup && svg.getSyncReplConfig() != null) {
            GenericServiceGroup gsvg = (GenericServiceGroup)svg;
            if (!gsvg.isSyncReplPrimary()) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                        "Operation is unsupported on virtual machine on the secondary Synchronous Replication datastore. Please try this operation from the primary Synchronous Replication datastore.");
            }
            if (CollectionUtils.isNotEmpty(sourceVM.getDatastores()) && sourceVM.getDatastores().size() != 1) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                        "Operation is unsupported on virtual machine with files/disks outside the synchronously replicated datastore.");
            }
        }
        return svg;
    }

    /**
     * A null VM or a null or empty supported list gives false; otherwise membership is tested with
     * List.contains.
     */
    public static boolean isSnapshotConsistencySupported(VirtualMachine vm, SnapshotConsistency consistency) {
        if (vm == null) {
            return false;
        }
        List<SnapshotConsistency> supportedConsistencies = vm.getSupportedSnapshotConsistencyTypes();
        return CollectionUtils.isNotEmpty(supportedConsistencies) && supportedConsistencies.contains(consistency);
    }

}
