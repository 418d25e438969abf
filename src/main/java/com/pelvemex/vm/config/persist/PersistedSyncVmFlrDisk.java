/*
 * Records one disk attached to a VM instance: its path, label, VM instance and disk UUIDs, and
 * auto-detach settings. It is stored by XStream under the alias PersistedSyncVmFlrDisk and can
 * also be Java-serialized. The constructor fills the fields through the setters, then derives the
 * id from the path and stamps the attach time. Neither of those two values has a setter, so they
 * stay as set at construction.
 */
package com.pelvemex.vm.config.persist;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@XStreamAlias("PersistedSyncVmFlrDisk")
public class PersistedSyncVmFlrDisk implements Serializable {

    private static final long serialVersionUID = -7649001073470201364L;
    private long id;
    private String path;
    private String label;
    private String vmInstanceUuid;
    private String diskUuid;
    /**
     * These defaults match SyncVmConfig, but the constructor replaces both with its arguments.
     */
    private boolean isDiskAutoDetach = true;
    private int diskAutoDetachInMinutes = SyncVmConfig.DEFAULT_RETENTION_IN_MINUTES;
    private Date diskAttachTimestamp;

    public PersistedSyncVmFlrDisk(String path, String label, String vmInstanceUuid, String diskUuid,
            boolean isDiskAutoDetach, int diskAutoDetachInMinutes) {
        setPath(path);
        setLabel(label);
        setVmInstanceUuid(vmInstanceUuid);
        setDiskUuid(diskUuid);
        setDiskAutoDetach(isDiskAutoDetach);
        setDiskAutoDetachInMinutes(diskAutoDetachInMinutes);
        // The id is the path's String hash widened to long, so it stays within int range and equal
        // paths give equal ids. A null path throws NullPointerException here, after the setters
        // have already run.
        id = path.hashCode();
        // Set to the current time at construction; changing the path or other fields later does
        // not update it.
        diskAttachTimestamp = Calendar.getInstance().getTime();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVmInstanceUuid() {
        return vmInstanceUuid;
    }

    public void setVmInstanceUuid(String vmInstanceUuid) {
        this.vmInstanceUuid = vmInstanceUuid;
    }

    public String getDiskUuid() {
        return diskUuid;
    }

    public void setDiskUuid(String diskUuid) {
        this.diskUuid = diskUuid;
    }

    public boolean isDiskAutoDetach() {
        return isDiskAutoDetach;
    }

    public void setDiskAutoDetach(boolean isDiskAutoDetach) {
        this.isDiskAutoDetach = isDiskAutoDetach;
    }

    public int getDiskAutoDetachInMinutes() {
        return diskAutoDetachInMinutes;
    }

    public void setDiskAutoDetachInMinutes(int diskAutoDetachInMinutes) {
        this.diskAutoDetachInMinutes = diskAutoDetachInMinutes;
    }

    public long getId() {
	return id;
    }

    public Date getDiskAttachTimestamp() {
	return diskAttachTimestamp;
    }

    public String getLabel() {
	return label;
    }

    public void setLabel(String label) {
	this.label = label;
    }
}
