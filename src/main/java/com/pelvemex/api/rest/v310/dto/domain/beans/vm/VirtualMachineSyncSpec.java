/*
 * Describes a request to sync one or more target VMs from a snapshot, covering either whole VMs or
 * selected disks, plus optional VMware placement details, an optional snapshot to take, and per-VM
 * disk settings. The shorter constructor fixes the operation to FULL_VM and leaves the disk lists
 * null, while the longer one takes the type and both disk lists explicitly. Neither constructor
 * sets takeSnapshotSpec, so it stays null until setTakeSnapshotSpec is called. The two nested
 * classes are separate XML root beans whose toString prints their fields as JSON through Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Storage Domain VM synchronization info.
 */

@XmlRootElement
public class VirtualMachineSyncSpec extends PelvemexObject {

    /**
     * Each operation carries a fixed integer from 1 to 3, exposed through getValue and mapped back
     * by findByValue.
     */
    @XmlEnum(String.class)
    public enum VirtualMachineSyncOperationType {
        FULL_VM(1),
        VDISK(2),
        FILE_RESTORE(3);

        private final int value;

        VirtualMachineSyncOperationType(int value) {
            this.value = value;
        }

        @XmlAttribute
        public int getValue() {
            return value;
        }

        /**
         * Unknown values return null instead of throwing, so a caller must check the result; 2
         * gives VDISK, while 0 or 4 give null.
         */
        public static VirtualMachineSyncOperationType findByValue(int value) {
            switch (value) {
            case 1: return FULL_VM;
            case 2: return VDISK;
            case 3: return FILE_RESTORE;
            default: return null;
            }
        }
    }

    private VirtualMachineSyncOperationType type;
    private List<String> targetVmPelvemexUuids;
    private String snapshotPelvemexUuid;
    private List<String> sourceDisks;
    private List<String> destDisks;
    private VirtualMachineVmwareSyncSpec vmwareSpec;
    private VirtualMachineSyncTakeSnapshotSpec takeSnapshotSpec;
    /**
     * Defaults to a synchronous request unless setAsync(true) is called.
     */
    private boolean isAsync = false;
    /**
     * Starts as a fresh VirtualMachineSyncVmConfig carrying its own defaults, unlike the other
     * object fields, which start null; it becomes null only through setVmConfig(null).
     */
    VirtualMachineSyncVmConfig vmConfig = new VirtualMachineSyncVmConfig();

    /**
     * A Boolean rather than a boolean, so it is null when never set, which is distinct from an
     * explicit false; unboxing getIsSkipReboot straight into a boolean throws NullPointerException
     * in that case.
     */
    private Boolean isSkipReboot;

    public VirtualMachineSyncSpec() {}

    public VirtualMachineSyncSpec(List<String> targetVmUuids, String snapshotUuid, VirtualMachineVmwareSyncSpec vmwareSpec) {
        this.type = VirtualMachineSyncOperationType.FULL_VM;
        this.targetVmPelvemexUuids = targetVmUuids;
        this.snapshotPelvemexUuid = snapshotUuid;
        this.vmwareSpec = vmwareSpec;
    }

    /**
     * Stores every argument as given; the lists are kept by reference, so later changes to the
     * caller's lists show up here.
     */
    public VirtualMachineSyncSpec(VirtualMachineSyncOperationType type, List<String> targetVmUuids, String snapshotUuid,
            List<String> sourceDisks, List<String> destDisks, VirtualMachineVmwareSyncSpec vmwareSpec) {
        this.type = type;
        this.targetVmPelvemexUuids = targetVmUuids;
        this.snapshotPelvemexUuid = snapshotUuid;
        this.sourceDisks = sourceDisks;
        this.destDisks = destDisks;
        this.vmwareSpec = vmwareSpec;
    }

    @XmlAttribute
    public VirtualMachineSyncOperationType getType() {
        return type;
    }

    public void setType(VirtualMachineSyncOperationType type) {
        this.type = type;
    }

    @XmlAttribute
    public List<String> getTargetVmPelvemexUuids() {
        return targetVmPelvemexUuids;
    }

    public void setTargetVmPelvemexUuids(List<String> targetVmUuids) {
        this.targetVmPelvemexUuids = targetVmUuids;
    }

    @XmlAttribute
    public String getSnapshotPelvemexUuid() {
        return snapshotPelvemexUuid;
    }

    /**
     * Writes snapshotPelvemexUuid, the value that getSnapshotPelvemexUuid returns.
     */
    public void setSnapshotId(String snapshotUuid) {
        this.snapshotPelvemexUuid = snapshotUuid;
    }

    @XmlElement
    public List<String> getSourceDisks() {
        return sourceDisks;
    }

    public void setSourceDisks(List<String> sourceDisks) {
        this.sourceDisks = sourceDisks;
    }

    @XmlAttribute
    public List<String> getDestDisks() {
        return destDisks;
    }

    public void setDestDisks(List<String> destDisks) {
        this.destDisks = destDisks;
    }

    @XmlElement
    public VirtualMachineVmwareSyncSpec getVmwareSpec() {
        return vmwareSpec;
    }

    public void setVmwareSpec(VirtualMachineVmwareSyncSpec vmwareSpec) {
        this.vmwareSpec = vmwareSpec;
    }

    /**
     * Snapshot to take as part of the sync, with separate retention times for the local copy and
     * the replica.
     */
    @XmlRootElement
    public static class VirtualMachineSyncTakeSnapshotSpec extends PelvemexObject {
        private boolean takeSnapshot;
        private long localRetentionTimeInMinutes;
        private long replicaRetentionTimeInMinutes;

        /**
         * Defaults to taking a snapshot kept for 1440 minutes, one day, both locally and on the
         * replica; the three-argument constructor applies none of these defaults.
         */
        @Undocumented
        public VirtualMachineSyncTakeSnapshotSpec() {
            super();

            this.takeSnapshot = true;
            this.localRetentionTimeInMinutes = 1440;
            this.replicaRetentionTimeInMinutes = 1440;
        }

        public VirtualMachineSyncTakeSnapshotSpec(
                boolean takeSnapshot, long localRetentionTimeInMinutes, long replicaRetentionTimeInMinutes) {
            this.takeSnapshot = takeSnapshot;
            this.localRetentionTimeInMinutes = localRetentionTimeInMinutes;
            this.replicaRetentionTimeInMinutes = replicaRetentionTimeInMinutes;
        }

        @XmlAttribute
        public boolean isTakeSnapshot() {
            return takeSnapshot;
        }

        public void setTakeSnapshot(boolean takeSnapshot) {
            this.takeSnapshot = takeSnapshot;
        }

        @XmlAttribute
        public long getLocalRetentionTimeInMinutes() {
            return localRetentionTimeInMinutes;
        }

        public void setLocalRetentionTimeInMinutes(long localRetentionTimeInMinutes) {
            this.localRetentionTimeInMinutes = localRetentionTimeInMinutes;
        }

        @XmlAttribute
        public long getReplicaRetentionTimeInMinutes() {
            return replicaRetentionTimeInMinutes;
        }

        public void setReplicaRetentionTimeInMinutes(long replicaRetentionTimeInMinutes) {
            this.replicaRetentionTimeInMinutes = replicaRetentionTimeInMinutes;
        }

        /**
         * Builds a new Gson instance on each call and serializes this object's fields to JSON.
         */
        @Override
        public String toString() {
            return (new Gson()).toJson(this);
        }
    }

    /**
     * Holds the vCenter name, datastore name and host cluster moref value for the sync as plain
     * strings stored as given.
     */
    @XmlRootElement
    public static class VirtualMachineVmwareSyncSpec extends PelvemexObject {
        private String vCenterName;
        private String datastoreName;
        private String hostClusterMorefValue;

        @Undocumented
        public VirtualMachineVmwareSyncSpec() {
            super();
        }

        public VirtualMachineVmwareSyncSpec(String vCenterName, String datastoreName, String hostClusterMorefValue) {
            this.vCenterName = vCenterName;
            this.datastoreName = datastoreName;
            this.hostClusterMorefValue = hostClusterMorefValue;
        }

        @XmlAttribute
        public String getvCenterName() {
            return vCenterName;
        }

        public void setvCenterName(String vCenterName) {
            this.vCenterName = vCenterName;
        }

        @XmlAttribute
        public String getDatastoreName() {
            return datastoreName;
        }

        public void setDatastoreName(String datastoreName) {
            this.datastoreName = datastoreName;
        }

        @XmlAttribute
        public String getHostClusterMorefValue() {
            return hostClusterMorefValue;
        }

        public void setHostClusterMorefValue(String hostClusterMorefValue) {
            this.hostClusterMorefValue = hostClusterMorefValue;
        }

        @Override
        public String toString() {
            return (new Gson()).toJson(this);
        }
    }

    @XmlElement
    public VirtualMachineSyncTakeSnapshotSpec getTakeSnapshotSpec() {
        return takeSnapshotSpec;
    }

    public void setTakeSnapshotSpec(VirtualMachineSyncTakeSnapshotSpec takeSnapshotSpec) {
        this.takeSnapshotSpec = takeSnapshotSpec;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

    @XmlAttribute
    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    @XmlElement
    public VirtualMachineSyncVmConfig getVmConfig() {
        return vmConfig;
    }

    public void setVmConfig(VirtualMachineSyncVmConfig vmConfig) {
        this.vmConfig = vmConfig;
    }

    public Boolean getIsSkipReboot() {
        return isSkipReboot;
    }

    public void setIsSkipReboot(Boolean isSkipReboot) {
        this.isSkipReboot = isSkipReboot;
    }
}
