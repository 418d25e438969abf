/*
 * Wraps one disk's description, copied from a RhevM.DiskInfo, and ties it to the
 * RhevVirtualMachine that owns it. The constructor stores the same file collections the DiskInfo
 * holds rather than copies. It also leaves the base disk null, so getDatastore then returns the
 * disk's own domain. Performance queries go back through the owning VM's manager, which must be a
 * RhevVirtualMachineManager. Sharing mode, sync configuration and base extents give fixed answers:
 * no sharing, no configuration and an empty list.
 */
package com.pelvemex.vm.rhev;

import com.google.gson.Gson;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.ArrayList;
import java.util.Collection;

/**
 * To represent a RHEV disk
 */
public class RhevVirtualDisk
    implements VirtualDisk {

    private String uuid;
    private String label;
    private String displayPath;
    private String typeDescription;
    private long lastUpdated;
    private Datastore datastore;

    /**
     * Transient so Gson's toString skips it; following it would lead back into the VM, whose disk
     * list refers to this disk again.
     */
    private transient RhevVirtualMachine vm;

    // Contains all the disk files
    private Collection<VirtualMachineFile> files_;

    // Contains data files
    private Collection<VirtualMachineFile> dataFiles;

    // Contains config files
    private Collection<VirtualMachineFile> configFiles;

    private RhevVirtualDisk baseDisk;

    // True if this disk owns the base extent files
    private boolean ownerOfBaseExtents;

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public String getKey() {
        return uuid;
    }

    @Override
    public VirtualMachine virtualMachine() {
        return vm;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String displayPath() {
        return displayPath;
    }

    @Override
    public SupportMode supportMode() {
        return SupportMode.SUPPORT_MODE_YES;
    }

    @Override
    public String typeDescription() {
        return typeDescription;
    }

    @Override
    public Collection<VirtualMachineFile> files() {
        return files_;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtents() {
        // A new empty list on every call, so a caller that adds to it does not change the disk.
        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public VirtualDisk baseDisk() {
        return baseDisk;
    }

    @Override
    public Datastore getDatastore() {
        // Delegates to the base disk when there is one, otherwise uses this disk's own datastore.
        return baseDisk != null ? baseDisk.getDatastore() : datastore;
    }

    @Override
    public boolean synthetic() {
        return false;
    }

    @Override
    public DiskStats diskPerformance() {
        // The vm reference must be set and its manager must be a RhevVirtualMachineManager,
        // otherwise this throws; the query is keyed by the VM's uuid plus this disk's uuid.
        RhevVirtualMachineManager rhevm_manager = (RhevVirtualMachineManager) vm.manager();
        return rhevm_manager.diskPerformance(vm.uuid(), uuid);
    }

    @Override
    public DiskStats currentDiskPerformance() {
        RhevVirtualMachineManager rhevm_manager = (RhevVirtualMachineManager) vm.manager();
        // Same lookup path as diskPerformance, but asks the manager for the current figures.
        return rhevm_manager.currentDiskPerformance(vm.uuid(), uuid);
    }

    public void setLastUpated(long timestampInMs) {
        this.lastUpdated = timestampInMs;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public Collection<VirtualMachineFile> dataFiles() {
        return this.dataFiles;
    }

    @Override
    public Collection<VirtualMachineFile> configFiles() {
        return this.configFiles;
    }

    @Override
    public String toString() {
        // Plain Gson, without the depth limit used for storage domains; the transient vm field is
        // omitted.
        return new Gson().toJson(this);
    }

    public RhevVirtualDisk(RhevM.DiskInfo info, RhevVirtualMachine vm) {
        uuid = info.uuid;
        label = info.label;
        displayPath = info.displayPath;
        typeDescription = info.typeDescription;
        // These three collections are the DiskInfo's own instances, so later changes to them show
        // through files(), dataFiles() and configFiles().
        files_ = info.files;
        dataFiles = info.dataFiles;
        configFiles = info.configFiles;
        datastore = info.domain;
        this.vm = vm;
        // Creation time in milliseconds; setLastUpated replaces it.
        this.lastUpdated = System.currentTimeMillis();
        this.baseDisk = null;
    }

    @Override
    public boolean isDiskDrive() {
        // RHEVM TODO do we support CD-ROM?
        return true;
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
        return label;
    }

	@Override
	public boolean isOwnerOfBaseExtents() {
		return ownerOfBaseExtents;
	}

	@Override
	public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
		// Read by RhevVirtualMachine.isOwnerOfBaseExtents, which reports true as soon as any of
		// its disks has this flag set.
		this.ownerOfBaseExtents = ownerOfBaseExtents;
	}

	@Override
	public SharedDiskMode getSharedDiskMode() {
		return SharedDiskMode.NONE;
	}
	
	@Override
	public void setSharedDiskMode(SharedDiskMode diskMode) {
		return;
	}
}
