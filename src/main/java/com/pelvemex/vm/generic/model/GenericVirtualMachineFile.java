/*
 * Wraps a FileInfo record as a VirtualMachineFile whose flags always mark it as a disk extent with
 * performance, provisioned-size and working-set flags. The id starts as the FileInfo id and
 * fixFileId can replace it with one computed from the path. isSame is the loose matcher (id,
 * flags, path suffix), while equals and hashCode use only the exact id and path. Changing either
 * through fixFileId or setPath therefore changes the hash of an object already held in a
 * hash-based collection.
 */
package com.pelvemex.vm.generic.model;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.generic.info.FileInfo;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import org.apache.commons.lang.NotImplementedException;

/**
 * Generic File model
 */
public class GenericVirtualMachineFile implements VirtualMachineFile {
	private String path;
	private long id;
	private boolean isCaseInsensitive;
	private VmFileFlags flags;
	private DataProtocol dataProtocol;

	public GenericVirtualMachineFile(FileInfo info) {
		assert info != null;
		this.id = info.getFileId();
		this.path = info.getPath();
		this.isCaseInsensitive = info.getIsCaseInsensitive();

		// Flags are set here rather than read from FileInfo, so every file built by this
		// constructor starts with identical flags.
		this.flags = new VmFileFlags();
		this.dataProtocol = info.getDataProtocol();
		this.flags.setType(VmFileFlags.Type.diskExtent);
		this.flags.setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
		this.flags.setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
		this.flags.setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
	}

	@Override
   public long fileId() {
		return id;
   }

	public void fixFileId() {
	   // Derive file's UUID from the path and not from enumeration order.
	   id = VmPelvemexUuid.getFileId(path);
	}

	@Override
	public VmFileFlags flags() {
		return flags;
	}

	/**
	 * If both paths are null the files match regardless of id. Otherwise the ids must be equal,
	 * both flag objects non-null and equal, and this path must end with the other path. For
	 * example, this path "/ds/vm/a.vhdx" against "vm/a.vhdx" matches, but swapping the two does
	 * not.
	 */
	@Override
	public boolean isSame(VirtualMachineFile anotherFile) {
		if (anotherFile == null) {
			return false;
		}

		// Both file paths being NULL counts as the same file.
		if ((path() == null) && (anotherFile.path() == null)) {
			return true;
		}

		// Compare the file Ids and return false if not same.
		if (fileId() != anotherFile.fileId()) {
			return false;
		}

		// Stays false when either flags object is null, which makes the method return false.
		boolean isSameflags = false;
		if (flags() != null && anotherFile.flags() != null) {
			// Compare the file flags and return false if not same.
			isSameflags = flags().equals(anotherFile.flags());
		}
		// Return true, if paths and flags are same.
		return path() != null && anotherFile.path() != null
				&& path().endsWith(anotherFile.path()) && isSameflags;
	}

	@Override
	public String path() {
		return path;
	}

	@Override
	public boolean getIsCaseInsensitive() {
		return isCaseInsensitive;
	}

	@Override
	public void setPath(String path) throws NotImplementedException {
		this.path = path;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	/**
	 * Unlike isSame, requires the same class, id and full path; flags, case sensitivity and data
	 * protocol are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GenericVirtualMachineFile other = (GenericVirtualMachineFile) obj;
		if (id != other.id) {
			return false;
		}
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!path.equals(other.path)) {
			return false;
		}
		return true;
	}

	@Override
	public DataProtocol getDataProtocol() {
		return dataProtocol;
	}

	public void setDataProtocol(DataProtocol dataProtocol) {
		this.dataProtocol = dataProtocol;
	}

	@Override
	public String toString() {
		return Util.toString(this);
	}
}
