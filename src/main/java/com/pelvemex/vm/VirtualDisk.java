package com.pelvemex.vm;

import com.pelvemex.management.UpdatableTimestamp;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.Collection;

/**
 * The sync config, the base-extent owner flag and the shared disk mode are the only disk state
 * with setters; everything else is read-only through this interface.
 */
public interface VirtualDisk extends UpdatableTimestamp
{
    /**
     * Returns UUID of this object.
     */
    String uuid();

    /**
     * @return key
     */
    String getKey();

    /**
     * @return Returns the virtual machine this disk belongs to.
     */
    VirtualMachine virtualMachine();

    /**
     * Returns the label of the device.  E.g. "Hard Disk 1"
     */
    String label();

    /**
     * Returns the translated display name.
     */
    String displayName();

    /**
     * Human readable path from VM root of the disk.
     * e.g. Hard Disk 1 / Hard Disk 2 ...
     */
    String displayPath();

    /**
     * @return whether this virtual device is supported or not.
     */
    SupportMode supportMode();

    /**
     * Type description (e.g. scsi#0:0 or sata#0:1)
     */
    String typeDescription();

    /**
     * Return files associated with this device.
     */
    Collection<VirtualMachineFile> files();

    /**
     * Return data files associated with this device.
     */
    Collection<VirtualMachineFile> dataFiles();

    /**
     * Return configuration files associated with this device.
     */
    Collection<VirtualMachineFile> configFiles();

    /**
     * If this virtual disk has extents or files, then just return them.
     */
    Collection<VirtualMachineFile> baseExtents();

    /**
     * Returns base disk of this disk.
     */
    VirtualDisk baseDisk();

    /**
     * Returns the location where this virtual disk is located.
     */
    Datastore getDatastore();

    /**
     * Value to flag if this VirtualDisk is a duplicate of another disk on the same VirtualMachine like
     * consolidateDisks.vmdk.
     */
    boolean synthetic();

    /**
     * Value to flag if the VirtualDevice that associated with this VirtualDisk is a disk drive.
     *
     * @return boolean - True when the VirtualDevice is a disk or false otherwise.
     */
    boolean isDiskDrive();

    /**
     * Returns the performance statistics of this virtual disk.
     */
    DiskStats diskPerformance();

    /**
     * Returns the current performance statistics of this virtual disk.
     */
    DiskStats currentDiskPerformance();

    /**
     * Get DST Vm config if this disk is part of a DST.
     */
    SyncVmConfig getSyncVmConfig();

    /**
     * Set DST Vm config if this disk is part of a DST.
     */
    void setSyncVmConfig(SyncVmConfig syncVmConfig);

    /**
     * Return true if this disk is the owner of any base extent.
     */
    boolean isOwnerOfBaseExtents();

    /**
     * Set if this disk is the owner of any base extent bit.
     */
    void setOwnerOfBaseExtents(boolean ownerOfBaseExtents);

    /**
     * Returns the shared mode of the disk.
     */
    SharedDiskMode getSharedDiskMode();

    /**
     * Sets the shared mode of the disk
     */
    void setSharedDiskMode(SharedDiskMode mode);

    /**
     * Mutable holder with public fields and no validation. A fresh instance reports zero for every
     * counter, which cannot be told apart from a real idle sample.
     */
    class DiskStats {
        public long readLatency = 0;
        public long writeLatency = 0;
        public long readOps = 0;
        public long writeOps = 0;
        public long readKBps = 0;
        public long writeKBps = 0;
        /**
         * Defaults to true, unlike the counters, which start at zero. toString does not print this
         * flag, so two stats that log identically can still differ here.
         */
        public boolean normalizeHostLatency = true;

        @Override
        public String toString() {
            // Reads and writes are printed in pairs, r before w, for latency, IOPS and KB/s. For
            // example, readOps 120 and writeOps 30 print as "IOPS r: 120 w: 30".
            return "[DISKSTAT] latency r: " + readLatency + " w: " + writeLatency 
                    + " IOPS r: " + readOps + " w: " + writeOps
                    + " KB/s r: " + readKBps + " w: " + writeKBps;
        }
    }
}
