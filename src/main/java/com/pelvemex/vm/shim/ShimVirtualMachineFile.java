/*
 * Keeps the path, flags, file id, case flag and data protocol read from another
 * VirtualMachineFile. The no-argument constructor, used by JSON readers, leaves the file id at -1
 * and the rest null or false.
 */
package com.pelvemex.vm.shim;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;

/**
 * Serializable copy of a VirtualMachineFile, taken at construction.
 */
public class ShimVirtualMachineFile implements VirtualMachineFile {

    private String path;
    private VmFileFlags flags;
    private long fileId = -1;
    private boolean isCaseInsensitive;
    private DataProtocol dataProtocol;

    // default constructor for JSON
    public ShimVirtualMachineFile() {
    }

    public ShimVirtualMachineFile(VirtualMachineFile file) {
        assert (file != null) : "file is null";
        path = file.path();
        if (file.flags() != null) {
            // A null source flags value leaves flags null. Otherwise a new VmFileFlags is built
            // and its type is then set from the source, so the copy carries the same type.
            flags = new VmFileFlags(file.flags());
            flags.setType(file.flags().getType());
        }
        fileId = file.fileId();
        isCaseInsensitive = file.getIsCaseInsensitive();
        dataProtocol = file.getDataProtocol();
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public VmFileFlags flags() {
        return flags;
    }

    @Override
    public long fileId() {
        return fileId;
    }

    @Override
    public boolean isSame(VirtualMachineFile other) {
        // Compares only the paths, with case-sensitive String.equals, so "A.vhdx" and "a.vhdx"
        // differ. Flags, file id and the case flag are not consulted.
        return other != null && other.path().equals(path);
    }

    @Override
    public boolean getIsCaseInsensitive() {
        return isCaseInsensitive;
    }

    @Override
    public void setPath(String path) {
        // Changing the path also changes what isSame matches from then on.
        this.path = path;
    }

    @Override
    public DataProtocol getDataProtocol() {
        return dataProtocol;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
