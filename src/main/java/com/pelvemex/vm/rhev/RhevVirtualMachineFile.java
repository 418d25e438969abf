/*
 * Describes one NFS-served file of a RHEV VM by path, type flags and numeric ID;
 * RhevVirtualMachine.snapshotFiles creates one with the ConfigFile type for the VM's OVF file. The
 * path is fixed after construction, because setPath always throws. Two files count as the same
 * when their paths match exactly, with case counted since getIsCaseInsensitive returns false.
 */
package com.pelvemex.vm.rhev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;

import org.apache.commons.lang.NotImplementedException;

/**
 * To represent a RHEV virtual machine file
 */
public class RhevVirtualMachineFile
    implements VirtualMachineFile {

    private String path;
    private RhevVmFileFlags flags;
    /**
     * The -1 default is always replaced by the argument of the class's only constructor.
     */
    private long fileId = -1;

    // File types used for RHEV files.
    public static VmFileFlags.Type ConfigFile = VmFileFlags.Type.config;
    public static VmFileFlags.Type BaseDiskFile = VmFileFlags.Type.diskDescriptor;
    public static VmFileFlags.Type SnapshotDiskFile = VmFileFlags.Type.snapshotData;
    public static VmFileFlags.Type DiskMetadataFile = VmFileFlags.Type.diskMetaData;


    public RhevVirtualMachineFile(String path, VmFileFlags.Type type, long fileId) {
        this.path = path;
        this.flags = new RhevVmFileFlags(type);
        this.fileId = fileId;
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
    public boolean isSame(VirtualMachineFile anotherFile) {
        // Exact, case-sensitive match; a null argument or a null path on the other file throws
        // NullPointerException.
        return anotherFile.path().equals(path);
    }

    @Override
    public boolean getIsCaseInsensitive() {
        return false;
    }

    @Override
    public String toString() {
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))
                    .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy()).create();
        // The public static type constants are not written, since Gson skips static fields by
        // default.
        return gson.toJson(this);
    }

    @Override
    public void setPath(String path) throws NotImplementedException {
        throw new NotImplementedException("Rhev File does not support setting file path");
    }

    @Override
    public DataProtocol getDataProtocol() {
        return DataProtocol.NFS;
    }
}
