/*
 * Turns a REST sync spec, a snapshot id and a snapshot format into the validated settings for a
 * VM, disk or file-restore sync. The constructor maps the spec's operation type onto
 * SyncVmOperationType and resolves each Pelvemex UUID to an instance UUID through the static
 * UuidAssociation. It copies the optional VMware and take-snapshot settings, then builds disk
 * pairs for DISK or reads the auto-detach settings for FILE_RESTORE. Any invalid input makes it
 * throw IllegalArgumentException. A replacement association set with setUuidAssociation affects
 * only objects built after that call.
 */
package com.pelvemex.job.syncvm.model;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serializable holder whose toString emits JSON of its instance fields. equals and hashCode
 * compare the target, snapshot, VMware, retention, disk, async and skip-reboot fields.
 */
public class SyncVmParam implements Serializable {

    private static final long serialVersionUID = 9132865802378256329L;
    protected static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("workflow");

    /**
     * The constructor maps FULL_VM to VM and VDISK to DISK. Every other spec type becomes
     * FILE_RESTORE.
     */
    public enum SyncVmOperationType {
        VM, DISK, FILE_RESTORE;
    }

    public SnapshotFormat getSnapshotFormat() {
        return snapshotFormat;
    }

    private SyncVmOperationType type;
    private List<String> targetVmUuids;
    private List<String> targetVmPelvemexUuids; // use pelvemexUuid in restIf to support moref
    private SnapshotGlobalIdWrapper snapshotId;

    /**
     * Equality and hashCode use the source and target disk names, so disks lists compare by content.
     */
    public static class SyncDiskInfo {
        private String sourceDiskName;
        private String targetDiskName;

        /**
         * Stores both names exactly as given. Lower-casing and whitespace stripping are done by
         * the SyncVmParam constructor, not here.
         */
        public SyncDiskInfo(String source, String target) {
            this.sourceDiskName = source;
            this.targetDiskName = target;
        }

        public String getSourceDiskName() {
            return sourceDiskName;
        }

        public String getTargetDiskName() {
            return targetDiskName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Null names hash to 0. This matches equals, where StringUtils.equals treats two nulls
            // as equal.
            result = prime * result + ((sourceDiskName == null) ? 0 : sourceDiskName.hashCode());
            result = prime * result + ((targetDiskName == null) ? 0 : targetDiskName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            SyncDiskInfo other = (SyncDiskInfo) obj;
            return StringUtils.equals(sourceDiskName, other.sourceDiskName)
                    && StringUtils.equals(targetDiskName, other.targetDiskName);
        }
    };

    private String vCenterName;
    private String datastoreName;
    private String hostClusterMorefValue;
    /**
     * Starts empty, so getDisks returns an empty list for VM and FILE_RESTORE objects unless
     * setDisks replaces it. Only the DISK branch of the constructor adds pairs.
     */
    private List<SyncDiskInfo> disks = new ArrayList<SyncDiskInfo>();
    private boolean takeSnapshot = true;
    /**
     * 7 * 24 * 60 = 10080 minutes. This default stays unless the spec carries a take-snapshot
     * spec.
     */
    private long localRetentionTimeInMinutes = 7 * 24 * 60; // 1 week
    private long replicaRetentionTimeInMinutes = 7 * 24 * 60; // 1 week

    private boolean isAsync = false;
    private boolean isFileLevelRestore = false;

    private boolean isDiskAutoDetach = true;
    /**
     * 24 * 2 * 60 = 2880 minutes. Only the FILE_RESTORE branch with a non-null vmConfig overrides
     * it.
     */
    private int diskAutoDetachInMinutes = 24 * 2 * 60; // 2 days.

    private SnapshotFormat snapshotFormat;
    private boolean isSkipReboot = false;

    /**
     * The steps run in order: store the format, check for a null spec, a null snapshot id and an
     * empty UUID list, map the type, resolve UUIDs, copy optional settings, then do the
     * type-specific parsing. The first failed check throws and the object is never returned.
     */
    public SyncVmParam(VirtualMachineSyncSpec spec, SnapshotGlobalIdWrapper snapshotId, SnapshotFormat fmt) {
        logger.debug(spec);
        // Checked only when assertions are enabled. Otherwise a null format is stored and the disk
        // branch takes the non-Hyper-V path.
        assert fmt != null;
        snapshotFormat = fmt;
        if (spec == null) {
            throw new IllegalArgumentException("spec parameter is invalid.");
        }
        if (snapshotId == null) {
            throw new IllegalArgumentException("snapshotId parameter is invalid.");
        }
        if (CollectionUtils.isEmpty(spec.getTargetVmPelvemexUuids())) {
            throw new IllegalArgumentException("targetVmPelvemexUuids parameter is not populated.");
        }
        assert spec.getType() != null : "type is invalid.";
        if (VirtualMachineSyncSpec.VirtualMachineSyncOperationType.FULL_VM == spec.getType()) {
            this.type = SyncVmOperationType.VM;
        } else if (VirtualMachineSyncSpec.VirtualMachineSyncOperationType.VDISK == spec.getType()) {
            this.type = SyncVmOperationType.DISK;
        } else {
            this.type = SyncVmOperationType.FILE_RESTORE;
        }
        this.setAsync(spec.isAsync());

        // A null value keeps isSkipReboot at its default of false.
        if (spec.getIsSkipReboot() != null) {
            this.setIsSkipReboot(spec.getIsSkipReboot().booleanValue());
        }

        // Find Instance Uuid for desired VM
        List<String> instanceUuids = new ArrayList<String>();
        for (String pelvemexUuid : spec.getTargetVmPelvemexUuids()) {
            // Each Pelvemex UUID is resolved through the shared static association. A single blank
            // result aborts the whole construction. targetVmUuids keeps the same order, so index i
            // in both lists refers to the same VM.
            String instanceUuid = this.getUuidAssocation().getInstanceUuid(pelvemexUuid);
            if (StringUtils.isBlank(instanceUuid)) {
                throw new IllegalArgumentException("Failed to find VM by Pelvemex UUID: " + pelvemexUuid);
            }
            instanceUuids.add(instanceUuid);
        }

        // targetVmUuids is built from this same list in the same order, so the two lists line up
        // index by index.
        this.targetVmPelvemexUuids = spec.getTargetVmPelvemexUuids();
        this.targetVmUuids = instanceUuids;
        this.snapshotId = snapshotId;

        // Without a VMware spec, vCenterName, datastoreName and hostClusterMorefValue stay null.
        if (spec.getVmwareSpec() != null) {
            this.vCenterName = spec.getVmwareSpec().getvCenterName();
            this.datastoreName = spec.getVmwareSpec().getDatastoreName();
            this.hostClusterMorefValue = spec.getVmwareSpec().getHostClusterMorefValue();
        }

        // The take-snapshot spec replaces all three values together, including both retention
        // periods, even when only some of them are meant to change.
        if (spec.getTakeSnapshotSpec() != null) {
            this.takeSnapshot = spec.getTakeSnapshotSpec().isTakeSnapshot();
            this.localRetentionTimeInMinutes = spec.getTakeSnapshotSpec().getLocalRetentionTimeInMinutes();
            this.replicaRetentionTimeInMinutes = spec.getTakeSnapshotSpec().getReplicaRetentionTimeInMinutes();
        }
        // Source and destination lists must both be non-empty and the same length. Entries are
        // paired by index, so sourceDisks[i] syncs to destDisks[i].
        if (SyncVmOperationType.DISK == this.type) {
            // Check sourcedisks and destdisks.
            if (CollectionUtils.isEmpty(spec.getSourceDisks())) {
                throw new IllegalArgumentException("sourceDisks parameter is invalid.");
            }

            if (CollectionUtils.isEmpty(spec.getDestDisks())) {
                throw new IllegalArgumentException("destDisks parameter is invalid.");
            }

            if (spec.getSourceDisks().size() != spec.getDestDisks().size()) {
                throw new IllegalArgumentException("sourceDisks and destDisks parameters are mismatch.");
            }

            // The loop stops at the first blank entry, and the exception reports which list held
            // it.
            for (int i = 0; i < spec.getSourceDisks().size(); i++) {
                if (StringUtils.isBlank(spec.getSourceDisks().get(i))) {
                    throw new IllegalArgumentException("Invalid value in sourceDisks.");
                }
                if (StringUtils.isBlank(spec.getDestDisks().get(i))) {
                    throw new IllegalArgumentException("Invalid value in DestDisks.");
                }
                // Hyper-V snapshots keep disk names unchanged. Other formats lower-case the name
                // and remove all whitespace, so "Hard Disk 1" becomes "hard disk 1" and then
                // "harddisk1".
                if (this.snapshotFormat == SnapshotFormat.HYPERV_SNAPSHOT) {
                    disks.add(new SyncDiskInfo(spec.getSourceDisks().get(i), spec.getDestDisks().get(i)));                    
                } else {
                    // TODO: Check if we can remove the toLowerCase. Lousy hack for now
                    disks.add(new SyncDiskInfo(spec.getSourceDisks().get(i).toLowerCase().replaceAll("\\s", ""), spec.getDestDisks().get(i).toLowerCase().replaceAll("\\s", "")));
                }
            }
        } else if (SyncVmOperationType.FILE_RESTORE == this.type) {
            if (spec.getVmConfig() != null) {
                // A value below 1, such as 0, is rejected only when auto-detach is on. With
                // auto-detach off, the value is still stored as given.
                if (spec.getVmConfig().getIsDiskAutoDetach() && spec.getVmConfig().getDiskAutoDetachInMinutes() < 1) {
                    throw new IllegalArgumentException("diskAutoDetachInMinutes value is invalid.");
                }

                this.setDiskAutoDetach(spec.getVmConfig().getIsDiskAutoDetach());
                this.setDiskAutoDetachInMinutes(spec.getVmConfig().getDiskAutoDetachInMinutes());
            }
        }
    }

    /**
     * Leaves type, both UUID lists, snapshotId and snapshotFormat null, keeps the field defaults
     * and does no validation.
     */
    public SyncVmParam() {

    }

    @Override
    public String toString() {
		// Gson skips static fields by default, so the logger and the UUID association do not
		// appear in the output.
		return new Gson().toJson(this);
    }

    public SyncVmOperationType getType() {
        return type;
    }

    public void setType(SyncVmOperationType type) {
        this.type = type;
    }

    public List<String> getTargetVmUuids() {
        return targetVmUuids;
    }

    public void setTargetVmUuids(List<String> targetVmUuids) {
        this.targetVmUuids = targetVmUuids;
    }

    public SnapshotGlobalIdWrapper getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(SnapshotGlobalIdWrapper snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getHostClusterMorefValue() {
        return hostClusterMorefValue;
    }

    public void setHostClusterMorefValue(String hostClusterMorefValue) {
        this.hostClusterMorefValue = hostClusterMorefValue;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public List<SyncDiskInfo> getDisks() {
        return disks;
    }

    public void setDisks(List<SyncDiskInfo> disks) {
        this.disks = disks;
    }

    public boolean isTakeSnapshot() {
        return takeSnapshot;
    }

    public void setTakeSnapshot(boolean takeSnapshot) {
        this.takeSnapshot = takeSnapshot;
    }

    public long getLocalRetentionTimeInMinutes() {
        return localRetentionTimeInMinutes;
    }

    public void setLocalRetentionTimeInMinutes(long localRetentionTimeInMinutes) {
        this.localRetentionTimeInMinutes = localRetentionTimeInMinutes;
    }

    public long getReplicaRetentionTimeInMinutes() {
        return replicaRetentionTimeInMinutes;
    }

    public void setReplicaRetentionTimeInMinutes(long replicaRetentionTimeInMinutes) {
        this.replicaRetentionTimeInMinutes = replicaRetentionTimeInMinutes;
    }

    public List<String> getTargetVmPelvemexUuids() {
        return targetVmPelvemexUuids;
    }

    public void setTargetVmPelvemexUuids(List<String> targetVmPelvemexUuids) {
        this.targetVmPelvemexUuids = targetVmPelvemexUuids;
    }

    /**
     * Static, so one association serves every instance. The constructor reads it at each call to
     * resolve Pelvemex UUIDs.
     */
    public static UuidAssociation getUuidAssocation() {
        return uuidAssocMgr;
    }

    /**
     * Set from UuidAssociation.getInstance() when the class is initialised. setUuidAssociation
     * swaps it for all later lookups in the process.
     */
    static UuidAssociation uuidAssocMgr = UuidAssociation.getInstance();

    public static void setUuidAssociation(UuidAssociation mgr) {
        uuidAssocMgr = mgr;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    /**
     * Covers the same fields as equals. Booleans use 1231 and 1237 as Boolean.hashCode does, and
     * each long is folded high word XOR low word as Long.hashCode does. So 10080 minutes
     * contributes 10080, since its high 32 bits are 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((datastoreName == null) ? 0 : datastoreName.hashCode());
        result = prime * result + ((disks == null) ? 0 : disks.hashCode());
        result = prime * result + ((hostClusterMorefValue == null) ? 0 : hostClusterMorefValue.hashCode());
        result = prime * result + (isAsync ? 1231 : 1237);
        result = prime * result + (int) (localRetentionTimeInMinutes ^ (localRetentionTimeInMinutes >>> 32));
        result = prime * result + (int) (replicaRetentionTimeInMinutes ^ (replicaRetentionTimeInMinutes >>> 32));
        result = prime * result + ((snapshotId == null) ? 0 : snapshotId.hashCode());
        result = prime * result + (takeSnapshot ? 1231 : 1237);
        result = prime * result + ((targetVmPelvemexUuids == null) ? 0 : targetVmPelvemexUuids.hashCode());
        result = prime * result + ((targetVmUuids == null) ? 0 : targetVmUuids.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((vCenterName == null) ? 0 : vCenterName.hashCode());
        result = prime * result + (isSkipReboot ? 1231 : 1237);
        return result;
    }

    /**
     * Lists compare by order, so the same target UUIDs in a different order are unequal. Disks
     * compare through SyncDiskInfo.equals. isFileLevelRestore, auto-detach and snapshotFormat take
     * no part in the comparison.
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
        SyncVmParam other = (SyncVmParam) obj;
        if (datastoreName == null) {
            if (other.datastoreName != null) {
                return false;
            }
        } else if (!datastoreName.equals(other.datastoreName)) {
            return false;
        }
        if (disks == null) {
            if (other.disks != null) {
                return false;
            }
        } else if (!disks.equals(other.disks)) {
            return false;
        }
        if (hostClusterMorefValue == null) {
            if (other.hostClusterMorefValue != null) {
                return false;
            }
        } else if (!hostClusterMorefValue.equals(other.hostClusterMorefValue)) {
            return false;
        }
        if (isAsync != other.isAsync) {
            return false;
        }
        if (localRetentionTimeInMinutes != other.localRetentionTimeInMinutes) {
            return false;
        }
        if (replicaRetentionTimeInMinutes != other.replicaRetentionTimeInMinutes) {
            return false;
        }
        if (snapshotId == null) {
            if (other.snapshotId != null) {
                return false;
            }
        } else if (!snapshotId.equals(other.snapshotId)) {
            return false;
        }
        if (takeSnapshot != other.takeSnapshot) {
            return false;
        }
        if (targetVmPelvemexUuids == null) {
            if (other.targetVmPelvemexUuids != null) {
                return false;
            }
        } else if (!targetVmPelvemexUuids.equals(other.targetVmPelvemexUuids)) {
            return false;
        }
        if (targetVmUuids == null) {
            if (other.targetVmUuids != null) {
                return false;
            }
        } else if (!targetVmUuids.equals(other.targetVmUuids)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (vCenterName == null) {
            if (other.vCenterName != null) {
                return false;
            }
        } else if (!vCenterName.equals(other.vCenterName)) {
            return false;
        }

        // Reads the other object's flag through its getter. The outcome is the same as comparing
        // the fields directly.
        if (isSkipReboot != other.getIsSkipReboot()) {
            return false;
        }
        return true;
    }

    /**
     * The constructor never sets this flag. It changes only through setFileLevelRestore.
     */
    public boolean isFileLevelRestore() {
        return isFileLevelRestore;
    }

    public void setFileLevelRestore(boolean isFileLevelRestore) {
        this.isFileLevelRestore = isFileLevelRestore;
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

    public boolean getIsSkipReboot() {
        return this.isSkipReboot;
    }

    /**
     * Stores the value as isSkipReboot. The constructor calls this only when the spec supplies a
     * non-null value.
     */
    public void setIsSkipReboot(boolean isReboot) {
        this.isSkipReboot = isReboot;
    };
}
