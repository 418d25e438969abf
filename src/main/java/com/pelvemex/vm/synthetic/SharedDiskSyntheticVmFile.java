/*
 * Wraps a disk file path and type string as a synthetic VM file, keeping VMware-style flags plus
 * the parsed file type, which populateName checks.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.VmwareVmFileFlags;

public class SharedDiskSyntheticVmFile extends SyntheticVmFile {

	private VmFileFlags.Type type;
	public SharedDiskSyntheticVmFile(long fileId, String path, String type) {
		super(fileId, path);

		flags_ = new VmwareVmFileFlags(path, type);
		this.type = VmFileFlags.Type.fileTypeFromString(type);
	}

	public VmFileFlags.Type type() {
		return this.type;
	}
}
