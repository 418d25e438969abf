/*
 * Represents the single disk of a SyntheticVm: a fixed-name disk whose data files are the list the
 * VM copied in updateDisk, with no config files, base extents or datastore. Getters return
 * constants or the stored list. Setters other than setLastUpated ignore their input. toString
 * writes the disk as JSON through Gson.
 */
package com.pelvemex.vm.synthetic;

import com.google.gson.Gson;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SyntheticVmDisk implements VirtualDisk {

    /**
     * Every synthetic disk returns this same uuid; getKey also passes the parent VM to
     * VirtualMachineUtil.virtualDiskKey.
     */
    public static final String DEFAULT_SYNTHETIC_DISK_NAME = "pelvemex-snapshots".intern();
    public static final String SYNTHETIC_NAME = "Synthetic".intern();
    public static final String EMPTY_STRING = "".intern();
    /**
     * One empty collection per disk backs both configFiles and baseExtents.
     */
    protected final Collection<VirtualMachineFile> empty = new ArrayList<VirtualMachineFile>();
    protected List<VirtualMachineFile> files_;
    /** Left out of the disk's JSON form (toString): the VM holds the disk. */
    protected transient SyntheticVm parent_;
    private long lastUpdatedInMs;
    private Datastore datastore = null;

    /**
     * Stores the list as given, without copying; the VM's updateDisk passes in a freshly built
     * list.
     */
    public SyntheticVmDisk(SyntheticVm parent, List<VirtualMachineFile> files, long lastUpdatedInMs) {
        this.parent_ = parent;
        this.files_ = files;
        this.lastUpdatedInMs = lastUpdatedInMs;
    }

    @Override
    public String uuid() {
        return DEFAULT_SYNTHETIC_DISK_NAME;
    }

    @Override
    public String getKey() {
        return VirtualMachineUtil.virtualDiskKey(parent_, this);
    }

    @Override
    public VirtualMachine virtualMachine() {
        return parent_;
    }

    @Override
    public String label() {
        return SYNTHETIC_NAME;
    }

    @Override
    public String displayPath() {
        return EMPTY_STRING;
    }

    @Override
    public SupportMode supportMode() {
        return SupportMode.SUPPORT_MODE_YES;
    }

    @Override
    public String typeDescription() {
        return EMPTY_STRING;
    }

    @Override
    public Collection<VirtualMachineFile> files() {
        // User of this method expect that data and config files are separated.
        // For a synthetic vm, there are no separation. Just return all the
        // files for now.
        return files_;
    }

    /**
     * Returns the same list instance as files().
     */
    @Override
    public Collection<VirtualMachineFile> dataFiles() {
        return files_;
    }

    @Override
    public Collection<VirtualMachineFile> configFiles() {
        return empty;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtents() {
        return empty;
    }

    @Override
    public DiskStats diskPerformance() {
        return new DiskStats();
    }

    @Override
    public DiskStats currentDiskPerformance() {
        return new DiskStats();
    }

    @Override
    public boolean synthetic() {
        return true;
    }

    @Override
    public VirtualDisk baseDisk() {
        return null;
    }

    /**
     * Always null, because the field starts null and no method here assigns it.
     */
    @Override
    public Datastore getDatastore() {
        return datastore;
    }

    @Override
    public void setLastUpated(long timestampInMs) {
        this.lastUpdatedInMs = timestampInMs;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdatedInMs;
    }

    @Override
    public String toString() {
        // Gson writes the non-transient instance fields: empty, files_ and lastUpdatedInMs. A null
        // datastore is omitted under Gson's default settings, and the static constants are
        // skipped.
        return new Gson().toJson(this);
    }

    @Override
    public boolean isDiskDrive() {
        return false;
    }

    @Override
    public SyncVmConfig getSyncVmConfig() {
        return null;
    }

    /**
     * Ignores the config, so getSyncVmConfig keeps returning null.
     */
    @Override
    public void setSyncVmConfig(SyncVmConfig config) {

    }

    @Override
    public String displayName() {
        return SYNTHETIC_NAME;
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        return false;
    }

    @Override
    public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
        // Do nothing
    }

    @Override
    public SharedDiskMode getSharedDiskMode() {
        return SharedDiskMode.NONE;
    }

    @Override
    public void setSharedDiskMode(SharedDiskMode mode) {
        // Do nothing
    }
}
