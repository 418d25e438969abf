/*
 * Holds disk auto-detach settings: whether attached disks detach automatically, after how many
 * minutes, and when the disk was added. toString serializes the whole object to JSON through Gson.
 */
package com.pelvemex.vm.config.model;

import com.google.gson.Gson;

import java.util.Date;

public class SyncVmConfig {
    /**
     * Default detach delay, also used by PersistedSyncVmFlrDisk: 2880 minutes, which is 48 hours.
     */
    public static final int DEFAULT_RETENTION_IN_MINUTES = 2880;

    private boolean isDiskAutoDetach = true;
    private int diskAutoDetachInMinutes = DEFAULT_RETENTION_IN_MINUTES;
    private Date diskWhenAdded;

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

    public Date getDiskWhenAdded() {
	return diskWhenAdded;
    }

    public void setDiskWhenAdded(Date diskWhenAdded) {
	this.diskWhenAdded = diskWhenAdded;
    }

    @Override
    public String toString() {
	return new Gson().toJson(this);
    }
}
