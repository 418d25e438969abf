/*
 * Describes one Hyper-V VM file by path, type flags and id, and classifies file names into config,
 * base disk, snapshot, suspend or other purely by extension, ignoring case. getType is the mapping
 * used by the two-argument constructor and four of the is*File helpers; the other five test
 * extensions directly. isSame compares paths ignoring case, while equals and hashCode use the
 * exact path together with the flags.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;

import org.apache.commons.io.FilenameUtils;

public class HyperVVirtualMachineFile implements VirtualMachineFile {

	/**
	 * Wraps a free-form type string that toString returns unchanged.
	 */
	public static class Type {
		private String type;

		public Type(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	public static com.pelvemex.vm.VmFileFlags.Type ConfigFile = com.pelvemex.vm.VmFileFlags.Type.config;
	/**
	 * BaseDiskFile and DiskExtentFile hold the same diskExtent constant, so identity checks
	 * against either match vhd and vhdx files.
	 */
	public static com.pelvemex.vm.VmFileFlags.Type BaseDiskFile = com.pelvemex.vm.VmFileFlags.Type.diskExtent;
	public static com.pelvemex.vm.VmFileFlags.Type SnapshotDiskFile = com.pelvemex.vm.VmFileFlags.Type.snapshotData;
	/**
	 * Any unrecognised extension maps to this constant.
	 */
	public static com.pelvemex.vm.VmFileFlags.Type DiskMetadataFile = com.pelvemex.vm.VmFileFlags.Type.other;
	public static com.pelvemex.vm.VmFileFlags.Type DiskExtentFile = com.pelvemex.vm.VmFileFlags.Type.diskExtent;
	public static com.pelvemex.vm.VmFileFlags.Type SuspendFile = com.pelvemex.vm.VmFileFlags.Type.suspend;

	public HyperVVirtualMachineFile(String path, com.pelvemex.vm.VmFileFlags.Type type, long fileId) {
		this.path = path;
		this.flags = new HyperVVmFileFlags(type);
		this.fileId = fileId;
	}

	public HyperVVirtualMachineFile(String path, long fileId) {
		this.path = path;
		// The type is inferred from the extension, e.g. "disk.VHDX" becomes diskExtent.
		this.flags = new HyperVVmFileFlags(getType(path));
		this.fileId = fileId;
	}

	@Override
	public String path() {
		return this.path;
	}
	
	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public VmFileFlags flags() {
		return this.flags;
	}

	@Override
	public long fileId() {
		return this.fileId;
	}

	@Override
	public boolean isSame(VirtualMachineFile anotherFile) {
		// Ignores case, matching getIsCaseInsensitive, unlike equals.
		return anotherFile.path().equalsIgnoreCase(this.path);
	}

	public static boolean isConfigFile(String file) {
		// Identity comparison works because getType returns these same enum constants.
		return getType(file) == ConfigFile;
	}

	public static boolean isSuspendFile(String file) {
		return getType(file) == SuspendFile;
	}

	// this only works for base disks
	public static boolean isDiskFile(String file) {
		// Snapshot extensions such as avhdx map to SnapshotDiskFile and return false here.
		return getType(file) == BaseDiskFile;
	}

	public static boolean isSnapshotDiskFile(String file) {
		return getType(file) == SnapshotDiskFile;
	}

	public static boolean isVmrsFile(String file) {
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		return "vmrs".equals(extension);
	}

	public static boolean isVmgsFile(String file) {
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		return "vmgs".equals(extension);
	}

	public static boolean isBinVsvFile(String file) {
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		// Covers only bin and vsv, a subset of what getType counts as suspend files.
		return "bin".equals(extension) || "vsv".equals(extension);
	}

	public static boolean isXmlFile(String file) {
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		return "xml".equals(extension);
	}

	public static boolean isRecoveryCheckpointFile(String file) {
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		// getType also classes these extensions as snapshot data.
		return "mrt".equals(extension) || "rct".equals(extension);
	}

	public static com.pelvemex.vm.VmFileFlags.Type getType(String file) {
		// A name without an extension gives an empty string and falls to the default branch;
		// "vm.VMCX" lowercases to vmcx and is a config file.
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		switch (extension) {
		case "xml":
		case "vmcx":
			return ConfigFile;
		case "vhdx":
		case "vhd":
			return BaseDiskFile;
		case "avhdx":
		case "avhd":
		case "mrt":
		case "rct":
			return SnapshotDiskFile;
		case "bin":
		case "vsv":
		case "vmrs":
		case "vmgs":
			return SuspendFile;
		default:
			return DiskMetadataFile;
		}
	}

	private String path;
	private HyperVVmFileFlags flags;
	private long fileId = -1;

	@Override
	public String toString() {
		return Util.toString(this);
	}

	@Override
	public boolean getIsCaseInsensitive() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HyperVVirtualMachineFile)) {
			return false;
		}
		HyperVVirtualMachineFile other = (HyperVVirtualMachineFile) obj;
		// Compares the exact, case-sensitive path plus equal flags, so two files whose paths
		// differ only in case are unequal here yet isSame.
		return this.path.equals(other.path) && this.flags.equals(other.flags);
	}

	@Override
	public int hashCode() {
		final int randomNumber = 31;
		int resultHash = 1;
		// Folds path then flags: with path hash h and flags hash f the result is 31 * (31 + h) +
		// f, e.g. 961 when both are null.
		resultHash = randomNumber + (this.path == null ? 0 : this.path.hashCode());
		resultHash = randomNumber * resultHash + (this.flags == null ? 0 : this.flags.hashCode());
		return resultHash;
	}

	@Override
	public DataProtocol getDataProtocol() {
		return DataProtocol.SMB;
	}
}
