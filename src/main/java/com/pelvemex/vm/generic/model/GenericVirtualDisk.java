/*
 * Presents one generic-hypervisor disk, described by a DiskInfo, as a VirtualDisk. The constructor
 * turns each FileInfo into a GenericVirtualMachineFile once; after that, reads use that list or go
 * straight to the info. Performance queries go through the owning VM's manager, cast to
 * GenericVirtualMachineManager, keyed by the VM id and this disk's id, and return an empty
 * DiskStats when no VM is set. Many interface methods return fixed values: no base disk,
 * datastore, config files, sync config or disk-drive role.
 */
package com.pelvemex.vm.generic.model;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.generic.info.DiskInfo;
import com.pelvemex.vm.generic.info.FileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GenericVirtualDisk implements VirtualDisk {

    /**
     * Source of the id, name and display path; the constructor expects it to be non-null.
     */
    private DiskInfo info;
    private long lastUpdated;
    /**
     * Starts as NONE and changes only through setSharedDiskMode.
     */
    private SharedDiskMode sharedMode;

    /**
     * Filled once in the constructor, in the order of info.getFiles(). files() and dataFiles()
     * return this list itself, not a copy.
     */
    private List<VirtualMachineFile> files;
    /**
     * Transient, so serialization leaves it out. setVirtualMachine can replace or clear it, and
     * the performance methods check for null.
     */
    private transient VirtualMachine vm; // may be null

    public GenericVirtualDisk(DiskInfo info, GenericVirtualMachine vm) {
        this.sharedMode = SharedDiskMode.NONE;
        // The asserts run only when assertions are enabled; without them, a null info fails at
        // info.getFiles() below.
        assert vm != null;
        assert info != null;
        this.info = info;
        this.vm = vm;
        files = new ArrayList<VirtualMachineFile>();
        for (FileInfo fInfo : info.getFiles()) {
            files.add(new GenericVirtualMachineFile(fInfo));
        }
    }

    @Override
    public VirtualDisk baseDisk() {
        return null;
    }

    @Override
    public Datastore getDatastore() {
        return null;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtents() {
        return Collections.emptyList();
    }

    @Override
    public DiskStats currentDiskPerformance() {
        if (vm == null) {
            return new DiskStats();
        }
        // The VM's manager must be a GenericVirtualMachineManager, or this cast throws
        // ClassCastException.
        return ((GenericVirtualMachineManager) vm.manager()).currentDiskPerformance(vm.uuid(), uuid());
    }

    @Override
    public Collection<VirtualMachineFile> files() {
        return files;
    }

    @Override
    public Collection<VirtualMachineFile> dataFiles() {
        // Simply return the only type of file for a GENERIC HyperVisor.
        return files;
    }

    @Override
    public Collection<VirtualMachineFile> configFiles() {
        // GENERIC hypervisor has no such notions of config file
        return Collections.emptyList();
    }

    @Override
    public DiskStats diskPerformance() {
        if (vm == null) {
            return new DiskStats();
        }
        return ((GenericVirtualMachineManager) vm.manager()).diskPerformance(vm.uuid(), uuid());
    }

    @Override
    public String displayPath() {
        return info.getDisplay().getPath();
    }

    @Override
    public String getKey() {
        // Returns the same id as uuid(), so the key and the uuid of a disk are always equal.
        return info.getId();
    }

    @Override
    public String label() {
        return info.getName();
    }

    @Override
    public SupportMode supportMode() {
        // Recomputed on every call, and a single file with fileId -1 is enough. For example, files
        // with ids 5 and -1 give SUPPORT_MODE_MISSING_DISKS.
        for (VirtualMachineFile file : files) {
            if (file.fileId() == -1) {
                return SupportMode.SUPPORT_MODE_MISSING_DISKS;
            }
        }

        return SupportMode.SUPPORT_MODE_YES;
    }

    @Override
    public boolean synthetic() {
        return false;
    }

    @Override
    public String typeDescription() {
        return "";
    }

    @Override
    public String uuid() {
        return info.getId();
    }

    @Override
    public VirtualMachine virtualMachine() {
        return vm;
    }

    public void setVirtualMachine(VirtualMachine vm) {
        this.vm = vm;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpated(long timestampInMs) {
        // Only stores the timestamp; nothing in this class updates it by itself.
        lastUpdated = timestampInMs;

    }

    @Override
    public boolean isDiskDrive() {
        // GENERIC hypervisor has no such notions of disk drive
        return false;
    }

    @Override
    public SyncVmConfig getSyncVmConfig() {
        return null;
    }

    @Override
    public void setSyncVmConfig(SyncVmConfig config) {
    }

    @Override
    public String displayName() {
        return info.getName();
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        return false;
    }

    @Override
    public SharedDiskMode getSharedDiskMode() {
        return sharedMode;
    }

    @Override
    public void setSharedDiskMode(SharedDiskMode mode) {
        sharedMode = mode;
    }

    @Override
    public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
