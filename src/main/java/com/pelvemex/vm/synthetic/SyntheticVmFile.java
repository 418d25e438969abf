/*
 * Represents one file of a synthetic VM by its numeric id and an optional path, flagged with
 * SyntheticVmFileFlags. createSyntheticFiles turns a collection of ids into such files with empty
 * paths.
 */
package com.pelvemex.vm.synthetic;

import com.google.gson.Gson;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class SyntheticVmFile implements VirtualMachineFile {

    protected long fileId_;
    protected String filePath_;
    protected VmFileFlags flags_;

    public SyntheticVmFile(long f) {
        this.fileId_ = f;
        this.filePath_ = "";
        this.flags_ = new SyntheticVmFileFlags();
    }

    public SyntheticVmFile(long f, String path) {
        this.fileId_ = f;
        this.filePath_ = path;
        this.flags_ = new SyntheticVmFileFlags();
    }

    @Override
    public String path() {
        return filePath_;
    }

    @Override
    public VmFileFlags flags() {
        return flags_;
    }

    @Override
    public long fileId() {
        return fileId_;
    }

    /**
     * Null input gives an empty list. Each id, in iteration order and with duplicates kept,
     * becomes one file. A null element throws when unboxed to long.
     */
    static List<VirtualMachineFile> createSyntheticFiles(Collection<Long> fileIds) {
        List<VirtualMachineFile> result = new ArrayList<VirtualMachineFile>();
        if (fileIds != null) {
            for (long f : fileIds) {
                result.add(new SyntheticVmFile(f));
            }
        }
        return result;
    }

    /**
     * Returns false even when given this same instance.
     */
    @Override
    public boolean isSame(VirtualMachineFile anotherFile) {
        return false;
    }

    @Override
    public String toString() {
        // Gson serializes fileId_, filePath_ and flags_.
        return new Gson().toJson(this);
    }

    @Override
    public boolean getIsCaseInsensitive() {
        return false;
    }

    @Override
    public void setPath(String path) throws NotImplementedException {
        throw new NotImplementedException("Synthetic File does not support setting file path");
    }

    @Override
    public DataProtocol getDataProtocol() {
        return DataProtocol.UNKNOWN;
    }
}
