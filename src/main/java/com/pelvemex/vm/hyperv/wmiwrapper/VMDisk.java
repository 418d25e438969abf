/*
 * Models one virtual disk: its id, display and local paths, parent path, child and shared flags,
 * shared mode, statistics and an instance id for addressing it over WS-Management. Two
 * constructors use the display path itself as the id. The five-argument form takes an explicit id
 * and instance id and sets RSVD mode from a flag.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.vm.SharedDiskMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.openwsman.EndPointReference;

public class VMDisk {
    private String vdiskUuid;
    public String label;
    public String displayPath;
    public String localPath; // what our volume sees
    public String typeDescription;

    public String parent;
    private boolean isChild = false;
    private boolean isShared = false;
    private SharedDiskMode sharedMode = SharedDiskMode.NONE;
    private String instanceID; // used to build an endpoint reference for this disk

    public SharedDiskMode getSharedMode() {
        return sharedMode;
    }

    public void setSharedMode(SharedDiskMode sharedMode) {
        this.sharedMode = sharedMode;
    }

    public transient Integer checkForParentReturnValue = null;

    public transient boolean gotStatsBefore = false;

    public transient Map<String, Statistic> stats = new ConcurrentHashMap<String, Statistic>();

    /**
     * Null when the disk has no local path. Otherwise both halves of the UUID come from
     * displayPath.hashCode(), so equal display paths always give the same value; a hash of 1 gives
     * 00000000-0000-0001-0000-000000000001.
     */
    public static String HyperVVirtualDiskPelvemexUuid(VMDisk vmDisk) {
        String localPathOnPelvemexFiler = vmDisk.localPath;
        if (localPathOnPelvemexFiler == null) {
            return null;
        }
        return new UUID(vmDisk.displayPath.hashCode(), vmDisk.displayPath.hashCode()).toString();
    }

    public VMDisk(String displayPath, String localPath) {
        this.displayPath = displayPath;
        this.vdiskUuid = displayPath;
        this.localPath = localPath;
    }

    public VMDisk(String displayPath) {
        this.displayPath = displayPath;
        this.vdiskUuid = displayPath;
        this.localPath = WMIWrapper.getLocalPath(displayPath);
    }

    public VMDisk(String displayPath, String vdiskUuid, String instanceID, boolean isChild, boolean isRsvdShared) {
        this.displayPath = displayPath;
        this.vdiskUuid = vdiskUuid;
        this.instanceID = instanceID;
        this.isChild = isChild;
        this.localPath = WMIWrapper.getLocalPath(displayPath);
        if (isRsvdShared) {
            sharedMode = SharedDiskMode.RSVD;
        }
    }

    // Returns the hyper-v wmi id of this disk
    public String id() {
        return vdiskUuid;
    }

    /**
     * Only the five-argument constructor sets instanceID, so a disk built any other way returns
     * null here.
     */
    public EndPointReference toEpr() {
        if (instanceID == null) {
            return null;
        }
        EndPointReference epr = new EndPointReference(WMIWrapper.namespace + "/Msvm_StorageAllocationSettingData", "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        epr.add_selector("InstanceID", instanceID);
        return epr;
    }

    public String path() {
        return localPath;
    }

    public String displayPath() {
        return displayPath;
    }

    public String name() {
        return displayPath;
    }

    public Map<String, Statistic> getStatistics() {
        return stats;
    }

    public boolean isChild() {
        return isChild;
    }

    public void isChild(boolean isChild) {
        this.isChild = isChild;
    }

    public boolean isShared() {
        return isShared;
    }

    /**
     * ResultsProcessor sets this on a parent disk when a second child names the same parent path.
     */
    public void isShared(boolean isShared) {
        this.isShared = isShared;
    }
}
