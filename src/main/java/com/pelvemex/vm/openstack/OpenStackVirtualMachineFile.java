/*
 * Represents one OpenStack file by its path, and each file gets OpenStackFileFlags of the
 * disk-descriptor type. It has no file id, its path can't change after construction, and its data
 * protocol is unknown. isSame matches two files by a case-sensitive path suffix together with
 * equal flags.
 */
package com.pelvemex.vm.openstack;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;

import org.apache.commons.lang.NotImplementedException;

/**
 * An openstack implementation of VirtualMachineFile.
 *
 */
public class OpenStackVirtualMachineFile implements VirtualMachineFile {
    private String path;

    private OpenStackFileFlags flags;

    /**
     * The field is public, static and mutable, so reassigning it changes the type of every file
     * created afterwards.
     */
    public static VmFileFlags.Type BaseDiskFile = VmFileFlags.Type.diskDescriptor;

    public OpenStackVirtualMachineFile(String path) {
        this.path = path;
        flags = new OpenStackFileFlags(BaseDiskFile);
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachineFile#fileId()
     */
    @Override
    public long fileId() {
        // -1 stands for "no file id".
        return -1;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachineFile#flags()
     */
    @Override
    public VmFileFlags flags() {
        return flags;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachineFile#isSame(com.pelvemex.vm.VirtualMachineFile)
     */
    @Override
    public boolean isSame(VirtualMachineFile anotherFile) {
        if (anotherFile == null) {
            return false;
        }
        // Two null paths count as the same without any flag comparison; if only one path is null,
        // the return below yields false.
        if (this.path() == null && anotherFile.path() == null) {
            return true;
        }

        boolean isSameflags = false;
        if (this.flags() == null || anotherFile.flags() == null) {
            isSameflags = false;
        } else {
            isSameflags = this.flags().equals(anotherFile.flags());
        }
        // The match is asymmetric: a path "/v/vol-1" matches another path "vol-1", but not the
        // other way round, and flags must also be equal by VmFileFlags.equals.
        return this.path() != null && anotherFile.path() != null
                && this.path().endsWith(anotherFile.path()) && isSameflags;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachineFile#path()
     */
    @Override
    public String path() {
        return path;
    }

    @Override
    public boolean getIsCaseInsensitive() {
        return false;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

    @Override
    public void setPath(String path) throws NotImplementedException {
        // It always throws, so the path set in the constructor is final in practice.
        throw new NotImplementedException("OpenStack File does not support setting file path");
    }

    @Override
    public DataProtocol getDataProtocol() {
        return DataProtocol.UNKNOWN;
    }
}
