/*
 * Holds a detached copy of a VirtualDisk's descriptive values so it can be rendered as JSON by
 * Gson and rebuilt through the no-argument constructor, while still answering the VirtualDisk
 * interface. The copying constructor reads each value from the source disk once, turning its file
 * lists into ShimVirtualMachineFile lists through ShimAdapter; fields marked transient are skipped
 * by Gson and by Java serialization. The file-list getters build their VirtualMachineFile view on
 * first call and keep it, and the parent machine is only known after repopulateRequiredReferences
 * is called. Performance, sync configuration and shared-disk mode are not carried: those getters
 * return fixed or fresh values and the setters ignore their argument.
 */
package com.pelvemex.vm.shim;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.Collection;

public class ShimVirtualDisk implements VirtualDisk {

    private transient VirtualDisk baseDisk;
    /**
     * Serializable shim copies of the source disk's file lists; the copying constructor always
     * sets them to lists, possibly empty, and the VirtualMachineFile getters copy from them.
     */
    private Collection<ShimVirtualMachineFile> baseExtents;
    private Collection<ShimVirtualMachineFile> configFiles;
    private Collection<ShimVirtualMachineFile> dataFiles;
    
    private String displayPath;
    private Collection<ShimVirtualMachineFile> files;
    
    private String key;
    private boolean isDiskDrive;
    private String label;
    private SupportMode supportMode;
    private boolean synthetic;
    private String typeDescription;
    private String uuid;

    private transient VirtualMachine virtualMachine;

    /**
     * Not copied by the constructor and takes no part in equals or hashCode.
     */
    private Datastore datastore = null;
    /**
     * Cached VirtualMachineFile views of the shim lists above, built on first getter call; being
     * transient, they are null again after deserialization and get rebuilt from the shim lists.
     */
    private transient Collection<VirtualMachineFile> baseExtents_;
    private transient Collection<VirtualMachineFile> configFiles_;
    private transient Collection<VirtualMachineFile> dataFiles_;
    private transient Collection<VirtualMachineFile> files_;
    /**
     * Copied from the source disk and changed by setLastUpated; it is part of equals and hashCode,
     * so two copies of the same disk taken with different timestamps compare unequal.
     */
    private long lastUpdated;
	
	/**
	 * displayName is not part of equals or hashCode, so disks differing only in it compare equal.
	 */
	private String displayName;
	private boolean ownerOfBaseExtents;
    
    // default constructor for JSON
    public ShimVirtualDisk() {
    }

    /**
     * Copies each value now, so later changes to the source disk are not seen. The parent machine
     * is not copied, so virtualMachine() returns null until repopulateRequiredReferences is
     * called. The assert only runs when assertions are enabled; otherwise a null disk fails on the
     * first call made on it.
     */
    public ShimVirtualDisk(VirtualDisk disk) {
        assert (disk != null) : "disk is null";
        
        baseExtents = ShimAdapter.adaptToShimVirtualMachineFileCollection(disk.baseExtents());
        configFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(disk.configFiles());
        dataFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(disk.dataFiles());
        
        displayPath = disk.displayPath();
        files = ShimAdapter.adaptToShimVirtualMachineFileCollection(disk.files());
        key = disk.getKey();
        isDiskDrive = disk.isDiskDrive();
        label = disk.label();
        supportMode = disk.supportMode();
        synthetic = disk.synthetic();
        typeDescription = disk.typeDescription();
        uuid = disk.uuid();
        lastUpdated = disk.getLastUpdated();
        displayName = disk.displayName();
        ownerOfBaseExtents = disk.isOwnerOfBaseExtents();
    }
    
    public VirtualDisk baseDisk() {
        return baseDisk;
    }

    /**
     * Returns the stored datastore, which is null unless set.
     * @return
     */
    public Datastore getDatastore() {
        return datastore;
    }
    
    /**
     * Built once from the shim list and cached, so later changes to baseExtents are not seen, and
     * callers get the same mutable list each time, so their edits persist. The shim list must not
     * be null, since ArrayList.addAll throws on null; the copying constructor never leaves it
     * null, but JSON without the field would.
     */
    public Collection<VirtualMachineFile> baseExtents() {
        if (baseExtents_ == null) {
            baseExtents_ = Lists.newArrayList();
            baseExtents_.addAll(baseExtents);
        }
        return baseExtents_;
    }

    /**
     * Same first-call caching and non-null rule as baseExtents(), over the config file list.
     */
    public Collection<VirtualMachineFile> configFiles() {
        if (configFiles_== null) {
            configFiles_ = Lists.newArrayList();
            configFiles_.addAll(configFiles);
        }
        return configFiles_;
    }

    /**
     * Performance is not tracked for shim disks; always returns empty stats.
     */
    public DiskStats currentDiskPerformance() {
        return new DiskStats();
    }

    /**
     * Same first-call caching and non-null rule as baseExtents(), over the data file list.
     */
    public Collection<VirtualMachineFile> dataFiles() {
        if (dataFiles_ == null) {
            dataFiles_ = Lists.newArrayList();
            dataFiles_.addAll(dataFiles);
        }
        
        return dataFiles_;
    }

    /**
     * Like currentDiskPerformance, a new empty DiskStats on every call, so results are never
     * shared between callers.
     */
    public DiskStats diskPerformance() {
        return new DiskStats();
    }

    public String displayPath() {
        return displayPath;
    }

    /**
     * Same first-call caching and non-null rule as baseExtents(), over the full file list.
     */
    public Collection<VirtualMachineFile> files() {
        if (files_ == null) {
            files_ = Lists.newArrayList();
            files_.addAll(files);
        }
        
        return files_;
    }

    public String getKey() {
        return key;
    }

    public boolean isDiskDrive() {
        return isDiskDrive;
    }

    public String label() {
        return label;
    }

    public SupportMode supportMode() {
        return supportMode;
    }

    public boolean synthetic() {
        return synthetic;
    }

    public String typeDescription() {
        return typeDescription;
    }

    public String uuid() {
        return uuid;
    }

    /**
     * Not serialized; only available after repopulateRequiredReferences.
     */
    public VirtualMachine virtualMachine() {
        return virtualMachine;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }
    
    
    /**
     * This value feeds equals and hashCode, so changing it while the disk sits in a hash-based
     * collection leaves it filed under the old hash.
     */
    public void setLastUpated(long timestampInMs) {
        this.lastUpdated = timestampInMs;
    }

	/**
	 * Gson writes only the non-transient fields, so the output omits the parent machine and the
	 * cached file views but includes the shim file lists, displayName, and datastore when it is
	 * non-null.
	 */
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

    /**
     * Set the vm following deserialization.
     * @param vm the parent vm
     */
    public void repopulateRequiredReferences(final VirtualMachine vm) {
        this.virtualMachine = vm;
    }

    @Override
    public int hashCode() {
        // Covers the same fields equals compares, leaving out displayName, datastore and the
        // transient fields, so equal disks hash equally. Booleans add 1231 or 1237, and
        // lastUpdated folds its high and low 32 bits with xor: for 4294967296 (1L << 32) that
        // gives (int) (4294967296 ^ 1) = 1.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseExtents == null) ? 0 : baseExtents.hashCode());
        result = prime * result + ((configFiles == null) ? 0 : configFiles.hashCode());
        result = prime * result + ((dataFiles == null) ? 0 : dataFiles.hashCode());
        result = prime * result + ((displayPath == null) ? 0 : displayPath.hashCode());
        result = prime * result + ((files == null) ? 0 : files.hashCode());
        result = prime * result + (isDiskDrive ? 1231 : 1237);
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
        result = prime * result + ((supportMode == null) ? 0 : supportMode.hashCode());
        result = prime * result + (synthetic ? 1231 : 1237);
        result = prime * result + ((typeDescription == null) ? 0 : typeDescription.hashCode());
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + (ownerOfBaseExtents ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets a subclass instance compare equal when its fields match.
        if (!(obj instanceof ShimVirtualDisk)) {
            return false;
        }
        ShimVirtualDisk other = (ShimVirtualDisk) obj;
        // The file collections compare with their own equals, so for the list fields the same
        // files in another order make the disks unequal.
        if (baseExtents == null) {
            if (other.baseExtents != null) {
                return false;
            }
        } else if (!baseExtents.equals(other.baseExtents)) {
            return false;
        }
        if (configFiles == null) {
            if (other.configFiles != null) {
                return false;
            }
        } else if (!configFiles.equals(other.configFiles)) {
            return false;
        }
        if (dataFiles == null) {
            if (other.dataFiles != null) {
                return false;
            }
        } else if (!dataFiles.equals(other.dataFiles)) {
            return false;
        }
        if (displayPath == null) {
            if (other.displayPath != null) {
                return false;
            }
        } else if (!displayPath.equals(other.displayPath)) {
            return false;
        }
        if (files == null) {
            if (other.files != null) {
                return false;
            }
        } else if (!files.equals(other.files)) {
            return false;
        }
        if (isDiskDrive != other.isDiskDrive) {
            return false;
        }
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (lastUpdated != other.lastUpdated) {
            return false;
        }
        if (supportMode == null) {
            if (other.supportMode != null) {
                return false;
            }
        } else if (!supportMode.equals(other.supportMode)) {
            return false;
        }
        if (synthetic != other.synthetic) {
            return false;
        }
        if (typeDescription == null) {
            if (other.typeDescription != null) {
                return false;
            }
        } else if (!typeDescription.equals(other.typeDescription)) {
            return false;
        }
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        if (ownerOfBaseExtents != other.ownerOfBaseExtents) {
            return false;
        }
        return true;
    }

    @Override
    public SyncVmConfig getSyncVmConfig() {
        // Sync configuration is not carried by the shim; this always returns null and the setter
        // below discards its argument.
        return null;
    }

    @Override
    public void setSyncVmConfig(SyncVmConfig syncVmConfig) {
    }

	@Override
	public String displayName() {
		return displayName;
	}

    @Override
    public boolean isOwnerOfBaseExtents() {
        return this.ownerOfBaseExtents;
    }

    @Override
    public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
        this.ownerOfBaseExtents = ownerOfBaseExtents;
    }

	@Override
	public SharedDiskMode getSharedDiskMode() {
		// Always NONE, whatever the source disk's mode was, since the constructor does not copy
		// it; the setter below discards its argument.
		return SharedDiskMode.NONE;
	}

	@Override
	public void setSharedDiskMode(SharedDiskMode sharedDiskMode) {
	}

}
