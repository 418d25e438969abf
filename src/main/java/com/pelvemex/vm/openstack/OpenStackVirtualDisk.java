/*
 * Represents one OpenStack volume attached to a VM, built from a volume descriptor and the owning
 * OpenStackVirtualMachine. The three file lists start empty, and the getters return them directly,
 * so the owning VM's constructor fills each with one file for the volume path after building the
 * disk. Performance queries go through the owner VM's manager, keyed by the VM uuid and this
 * disk's uuid, and yield empty DiskStats when there is no owner or the manager is the synthetic
 * one. Base extents, shared modes and sync config are fixed values, and their setters discard
 * their input.
 */
package com.pelvemex.vm.openstack;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.synthetic.OpenStackSyntheticManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An openstack implementation of VirtualDisk.
 *
 *
 */
public class OpenStackVirtualDisk implements VirtualDisk {

    /**
     * Instantiates a new openstack virtual disk.
     *
     * @param volumeName
     *            the volume name
     */
    @Deprecated
    public OpenStackVirtualDisk(String volumeName) {
        // Sets only volumeName and the empty lists, so uuid, name and vm stay null: getKey, uuid,
        // label and displayName return null, and both performance methods return empty DiskStats.
        this.volumeName = volumeName;
        dataFiles = new ArrayList<>();
        configFiles = new ArrayList<>();
        files = new ArrayList<>();
    }

    public OpenStackVirtualDisk(OpenStackVmSource.VolumeInfo volumeInfo,
            OpenStackVirtualMachine ownerVm) {
        // The owner is kept so that performance calls can reach its manager;
        // OpenStackVirtualMachine passes itself here while its own constructor is still running.
        this.vm = ownerVm;
        this.volumeName = volumeInfo.volumeName;
        this.uuid = volumeInfo.id;
        size = volumeInfo.size;
        this.name = volumeInfo.name;
        displayPath = volumeInfo.path;
        // These lists are mutable and are handed out as they are; OpenStackVirtualMachine adds one
        // OpenStackVirtualMachineFile with the volume path to each of them.
        dataFiles = new ArrayList<>();
        configFiles = new ArrayList<>();
        files = new ArrayList<>();
    }

    /**
     * No code shown here assigns it, so getDatastore returns null.
     */
    private Datastore datastore = null;

    private String uuid;
    private String label;
    private String displayPath;
    private String volumeName;
    private String typeDescription;
    private long lastUpdated;

    /**
     * Being transient, it is dropped by Java serialization; a deserialized disk reports empty
     * DiskStats until setVirtualMachine is called.
     */
    private transient VirtualMachine vm;
    private Collection<VirtualMachineFile> files;
    private Collection<VirtualMachineFile> dataFiles;
    private Collection<VirtualMachineFile> configFiles;

    private int size;
    private String name;

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#baseDisk()
     */
    @Override
    public VirtualDisk baseDisk() {
        // Has no base disk, in line with baseExtents being empty and isOwnerOfBaseExtents
        // returning false.
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#getDatastore()
     */
    @Override
    public Datastore getDatastore() {
        return datastore;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#baseExtents()
     */
    @Override
    public Collection<VirtualMachineFile> baseExtents() {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#configFiles()
     */
    @Override
    public Collection<VirtualMachineFile> configFiles() {
        // Returns the live list, so a caller's additions change this disk.
        return configFiles;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#currentDiskPerformance()
     */
    @Override
    public DiskStats currentDiskPerformance() {
        // If there is no VM, or if it's a synthetic holder, return an empty
        // DiskStats
        if (vm == null) {
            return new DiskStats();
        } else if (vm.manager() instanceof OpenStackSyntheticManager) {
            return new DiskStats();
        } else {
            // Any manager that is not the synthetic one is treated as
            // OpenStackVirtualMachineManager; the current stats are looked up by the owner's uuid
            // and this disk's uuid, which is the volume id.
            OpenStackVirtualMachineManager simulatedVirtualMachineManager = (OpenStackVirtualMachineManager) vm
                    .manager();
            return simulatedVirtualMachineManager.currentDiskPerformance(
                    vm.uuid(), uuid);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#dataFiles()
     */
    @Override
    public Collection<VirtualMachineFile> dataFiles() {
        return dataFiles;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#diskPerformance()
     */
    @Override
    public DiskStats diskPerformance() {
        // If there is no VM, or if it's a synthetic holder, return an empty
        // DiskStats
        if (vm == null) {
            return new DiskStats();
        } else if (vm.manager() instanceof OpenStackSyntheticManager) {
            return new DiskStats();
        } else {
            // Same lookup as currentDiskPerformance, but it calls the manager's diskPerformance
            // instead.
            OpenStackVirtualMachineManager simulatedVirtualMachineManager = (OpenStackVirtualMachineManager) vm
                    .manager();
            return simulatedVirtualMachineManager.diskPerformance(vm.uuid(),
                    uuid);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#displayPath()
     */
    @Override
    public String displayPath() {
        return displayPath;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#files()
     */
    @Override
    public Collection<VirtualMachineFile> files() {
        return files;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#getKey()
     */
    @Override
    public String getKey() {

        // The key is the volume id, the same value that uuid() returns.
        return uuid;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#label()
     */
    @Override
    public String label() {
        // Both label and displayName return the volume name; the label field plays no part here.
        return name;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#supportMode()
     */
    @Override
    public SupportMode supportMode() {
        // All openstack disks are supported
        return SupportMode.SUPPORT_MODE_YES;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#synthetic()
     */
    @Override
    public boolean synthetic() {
        // OpenStack disks are not synthetic
        return false;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#typeDescription()
     */
    @Override
    public String typeDescription() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#uuid()
     */
    @Override
    public String uuid() {
        return uuid;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#virtualMachine()
     */
    @Override
    public VirtualMachine virtualMachine() {
        return vm;
    }

    /**
     * Lets a caller reattach the owner, for example after deserialization has left vm null.
     */
    public void setVirtualMachine(VirtualMachine vm) {
        this.vm = vm;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#getLastUpdated()
     */
    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#setLastUpated(long)
     */
    @Override
    public void setLastUpated(long lastUpated) {
        // Neither constructor sets this value, so it starts at 0 until set here.
        this.lastUpdated = lastUpated;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#isDiskDrive()
     */
    @Override
    public boolean isDiskDrive() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#getSyncVmConfig()
     */
    @Override
    public SyncVmConfig getSyncVmConfig() {
        // There is no per-disk sync config; setSyncVmConfig ignores its argument.
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#setSyncVmConfig(com.pelvemex.vm.config.model.SyncVmConfig)
     */
    @Override
    public void setSyncVmConfig(SyncVmConfig config) {
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#displayName()
     */
    @Override
    public String displayName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#isOwnerOfBaseExtents()
     */
    @Override
    public boolean isOwnerOfBaseExtents() {
        // It is always false, and the setter discards its input, so
        // OpenStackVirtualMachine.isOwnerOfBaseExtents is false for VMs made of these disks.
        return false;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#setOwnerOfBaseExtents(boolean)
     */
    @Override
    public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#getSharedDiskMode()
     */
    @Override
    public SharedDiskMode getSharedDiskMode() {
        // It is NONE whatever setSharedDiskMode was given, since that setter discards its input.
        return SharedDiskMode.NONE;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualDisk#setSharedDiskMode(com.pelvemex.vm.SharedDiskMode)
     */
    @Override
    public void setSharedDiskMode(SharedDiskMode mode) {
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
