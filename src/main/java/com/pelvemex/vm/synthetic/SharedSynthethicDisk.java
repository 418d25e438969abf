/*
 * Represents the single disk of a shared-disk synthetic VM, reporting the original disk's UUID and
 * datastore as given. Its display path is the owning VM's name when one is attached, and its label
 * and display name are always the fixed Unregistered name.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.List;

public class SharedSynthethicDisk extends SyntheticVmDisk {
	public static final String SYNTHETIC_LIVE_NAME = "Unregistered".intern();

	private String diskUuid = null;
	private Datastore datastore = null;

	public SharedSynthethicDisk(SyntheticVm parent, String diskUuid, List<VirtualMachineFile> files, long lastUpdatedInMs, Datastore datastore) {
		super(parent, files, lastUpdatedInMs);
		this.diskUuid = diskUuid;
		this.datastore = datastore;
	}

	@Override
	public String uuid() {
		return diskUuid;
	}

	@Override
	public String displayPath() {
		if (virtualMachine() != null) {
			return virtualMachine().name();
		}
		// Without an owning VM, the display path comes from SyntheticVmDisk.
		return super.displayPath();
	}

	@Override
	public String typeDescription() {
		return "Unregister and live virtual disk";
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
	public String label() {
		return SYNTHETIC_LIVE_NAME;
	}

	@Override
	public String displayName() {
		return SYNTHETIC_LIVE_NAME;
	}

	@Override
	public boolean isOwnerOfBaseExtents() {
		return true;
	}
}
