/*
 * Represents one Hyper-V virtual hard disk of a VM as a VirtualDisk, holding label, path, file
 * lists and sharing settings copied from a HyperVmSource.DiskInfo. A differencing disk names its
 * parent by display path. calculateDifferencingDisks walks that chain through the owning VM's disk
 * list to find the topmost ancestor and collect every ancestor's files. Support mode, key and
 * performance stats are derived on demand or delegated to the VM and its manager.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.api.rest.util.Util;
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
import java.util.UUID;

import org.apache.log4j.Logger;

public class HyperVVirtualDisk implements VirtualDisk {
	private static final Logger logger = Logger.getLogger("hyperv");

	private Datastore datastore = null;
	private String parent;

	@Override
	public String uuid() {
		return uuid;
	}

	@Override
	public String getKey() {
		return VirtualMachineUtil.virtualDiskKey(vm, this);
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
		// Any mislocated file marks the disk as missing disks; the path-only constructors keep the
		// empty default list, so those disks report full support.
		if (mislocatedFiles.isEmpty()) {
			return SupportMode.SUPPORT_MODE_YES;
		}
		return SupportMode.SUPPORT_MODE_MISSING_DISKS;
	}

	@Override
	public String typeDescription() {
		return typeDescription;
	}

	@Override
	public Collection<VirtualMachineFile> files() {
		return files_;
	}

	/**
	 * Collects the files of all ancestor disks of this disk by following the parent chain.
	 */
	private Collection<VirtualMachineFile> calculateBaseExtents() {
		// Each pass rescans vm.disks() for the disk whose display path equals the current parent
		// path, appends its files and moves on to that disk's parent. For C → B → A this yields
		// B's files then A's, stopping when A's parent is null. Every element is cast, so the VM's
		// disk list must hold only HyperVVirtualDisk.
		Collection<VirtualMachineFile> ret = new ArrayList<>();
		String parentPath = parent;
		while (parentPath != null) {
			Collection<VirtualDisk> allDisks = vm.disks();
			if (allDisks != null) {
				boolean foundDisk = false;
				for (VirtualDisk disk : allDisks) {
					HyperVVirtualDisk hvDisk = (HyperVVirtualDisk) disk;
					if (hvDisk != null && hvDisk.displayPath() != null && parentPath.equals(hvDisk.displayPath())) {
						ret.addAll(disk.files());
						parentPath = hvDisk.parent();
						foundDisk = true;
						break;
					}
				}
				if (!foundDisk) {
					// if we don't find the parent...
					// somehow, parent is lost. nothing we can do here.
					// no need to even log error. just gracefully return what we have
					return ret;
				}
			} else {
				// A VM with no disk list returns what was gathered so far, which is empty on the
				// first pass.
				return ret;
			}
		}

		return ret;
	}

	@Override
	public Collection<VirtualMachineFile> baseExtents() {
		return baseExtents;
	}

	/**
	 * Returns the topmost ancestor disk reachable through the parent chain, or null if the disk has no parent.
	 */
	private VirtualDisk calculateBaseDisk() {

		// Keeps only the last matched disk, so for C → B → A it returns A. A broken link returns
		// the deepest ancestor found so far and logs a warning naming the VM and host.
		VirtualDisk ret = null;
		String parentPath = parent;
		while (parentPath != null) {
			Collection<VirtualDisk> allDisks = vm.disks();
			if (allDisks != null) {
				boolean foundDisk = false;
				for (VirtualDisk disk : allDisks) {
					if (parentPath.equals(((HyperVVirtualDisk) disk).displayPath())) {
						ret = disk;
						parentPath = ((HyperVVirtualDisk) disk).parent();
						foundDisk = true;
						break;
					}
				}
				if (!foundDisk) {
					// if we don't find the parent...
					// somehow, parent is lost. nothing we can do here.
					logger.warn("Failed to locate parent disk " + parentPath + " of " + displayPath()
							+ ". Check if there's a corresponding failure in HyperVmSource. VM: "
							+ vm.name() + " Host: " + vm.manager().managerName());
					return ret;
				}
			} else {
				return ret;
			}
		}

		return ret;
	}

	/**
	 * Calculate differencing disk related fields.
	 */
	protected void calculateDifferencingDisks() {
		// Both walks read vm.disks(), so call this only after the VM's disks exist and vm is set,
		// which only the DiskInfo constructor does. It replaces any baseDisk set by the
		// two-argument constructor.
		baseDisk = calculateBaseDisk();
		baseExtents = calculateBaseExtents();
	}

	@Override
	public VirtualDisk baseDisk() {
		return baseDisk;
	}

	@Override
	public Datastore getDatastore() {
		return datastore;
	}

	@Override
	public boolean synthetic() {
		return false;
	}

	@Override
	public DiskStats diskPerformance() {
		// Stats are looked up by VM uuid plus this disk's uuid; the cast requires the VM's manager
		// to be a HyperVVirtualMachineManager.
		return ((HyperVVirtualMachineManager) vm.manager()).diskPerformance(vm.uuid(), uuid);
	}

	@Override
	public DiskStats currentDiskPerformance() {
		return ((HyperVVirtualMachineManager) vm.manager()).currentDiskPerformance(vm.uuid(), uuid);
	}

	@Override
	public void setLastUpated(long timestampInMs) {
		lastUpdated = timestampInMs;
	}

	@Override
	public long getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public Collection<VirtualMachineFile> dataFiles() {
		return dataFiles;
	}

	@Override
	public Collection<VirtualMachineFile> configFiles() {
		return configFiles;
	}

	public String parent() {
		return parent;
	}

	public void parent(String parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return Util.toString(this);
	}

	/**
	 * For a child path, baseDisk becomes a one-argument disk built from the parent path, with no
	 * VM or uuid.
	 */
	public HyperVVirtualDisk(String displayPath, String parent) {
		this.displayPath = displayPath;
		this.parent = parent;
		if (parent != null) {
			baseDisk = new HyperVVirtualDisk(parent);
		}
	}

	public HyperVVirtualDisk(String displayPath) {
		this.displayPath = displayPath;
		// Two separate file objects with fileId 1 go into dataFiles and files_, each typed by the
		// path's extension.
		dataFiles.add(new HyperVVirtualMachineFile(displayPath, 1));
		files_.add(new HyperVVirtualMachineFile(displayPath, 1));
	}

	public boolean isChild() {
		return isChild;
	}

	public boolean isShared() {
		return isShared;
	}

	public HyperVVirtualDisk(HyperVmSource.DiskInfo info, HyperVVirtualMachine vm) {
		// Both uuid halves come from the display path's hash, so equal paths give equal uuids. For
		// example, a hashCode of 5 gives 00000000-0000-0005-0000-000000000005.
		uuid = new UUID(info.displayPath.hashCode(), info.displayPath.hashCode()).toString();
		label = info.label;
		displayPath = info.displayPath;
		typeDescription = info.typeDescription;
		files_ = info.files;
		dataFiles = info.dataFiles;
		configFiles = info.configFiles;
		mislocatedFiles = info.mislocatedFiles;
		parent = info.parent;
		isChild = info.isChild;
		isShared = info.isShared;
		sharedMode = info.getSharedMode();
		// Only a shared disk in RSVD mode starts as owner of its base extents; every other disk
		// starts false until setOwnerOfBaseExtents changes it.
		if (sharedMode == SharedDiskMode.RSVD && isShared) {
			ownerOfBaseExtents = true;
		}
		this.vm = vm;
		// The path-only constructors leave lastUpdated at 0.
		lastUpdated = System.currentTimeMillis();
	}

	private String uuid;
	private String label;
	private String displayPath;
	private String typeDescription;
	private boolean isChild = true;
	private boolean isShared = false;
	/**
	 * Not serialized; only the DiskInfo constructor sets it.
	 */
	private transient HyperVVirtualMachine vm;
	private Collection<VirtualMachineFile> files_ = new ArrayList<>();
	private Collection<VirtualMachineFile> dataFiles = new ArrayList<>();
	private Collection<VirtualMachineFile> configFiles = new ArrayList<>();
	private Collection<VirtualMachineFile> mislocatedFiles = new ArrayList<>();
	private long lastUpdated;

	protected VirtualDisk baseDisk;

	/**
	 * Files of all ancestor disks of this disk.
	 */
	protected Collection<VirtualMachineFile> baseExtents = null;

	protected boolean ownerOfBaseExtents;
	
	private SharedDiskMode sharedMode;

	@Override
	public boolean isDiskDrive() {
		return true;
	}

	@Override
	public SyncVmConfig getSyncVmConfig() {
		return null;
	}

	@Override
	public void setSyncVmConfig(SyncVmConfig syncVmConfig) {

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
	public void setOwnerOfBaseExtents(boolean b) {
		this.ownerOfBaseExtents = b;
	}

	@Override
	public SharedDiskMode getSharedDiskMode() {
		return sharedMode;
	}

	@Override
	public void setSharedDiskMode(SharedDiskMode mode) {
		this.sharedMode = mode;
	}
}
