package com.pelvemex.job.syncvm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The disks of one VM that a sync replaces: source and destination files and disk labels, matched
 * by index.
 */
public class ReplaceDiskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String instanceUuid;
    private String pelvemexUuid;
    private List<String> sourceFiles = new ArrayList<>();
    private List<String> destFiles = new ArrayList<>();
    private List<String> diskLabels = new ArrayList<>();

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public List<String> getDestFiles() {
        return destFiles;
    }

    public void setDestFiles(List<String> destFiles) {
        this.destFiles = destFiles;
    }

    public List<String> getDiskLabels() {
        return diskLabels;
    }

    @Override
    public String toString() {
        return "ReplaceDiskInfo(instanceUuid=" + instanceUuid + ",pelvemexUuid=" + pelvemexUuid + ",sourceFiles="
                + sourceFiles + ",destFiles=" + destFiles + ",diskLabels=" + diskLabels + ")";
    }
}
