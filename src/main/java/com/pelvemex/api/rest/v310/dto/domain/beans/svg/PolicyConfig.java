package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Policy configuration for the service group.
 *
 */
@XmlRootElement
public class PolicyConfig extends PelvemexObject {

    /**
     * Returns the default replication policy for the service group.
     *
     * @deprecated
     */
    private ReplicationPolicy replPolicy;

    /**
     * Returns the default replication policies for the service group.
     */
    private List<ReplicationPolicy> replPolicies;

    /**
     * Indicates this opaque policy comes with system default configuration for snapshot schedule
     */
    private boolean systemDefaultSnapshotSchedule;

    /**
     * Indicates if this opaque policy is compatible with high-frequency snapshot schedules.
     */
    private boolean highFrequencySnapSchedSupported;

    /**
     * Indicates this opaque policy comes with high-frequency snapshot schedule enabled
     */
    private boolean highFrequencySnapshotScheduleEnabled;

    /**
     * Returns the default QoS policy for the service group.
     */
    private VirtualMachineQoSConfig qosPolicy;
    /**
     * Mapped through getSnapshotSchedules below, not through the field. Each list entry is written
     * as its own snapshotSchedules element with no wrapper, and a null list writes nothing.
     */
    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;

    /**
     *  Indicates this opaque policy comes with system default configuration for replication
     */
    @XmlAttribute
    public boolean isSystemDefaultReplicationPolicy() {
        return systemDefaultReplicationPolicy;
    }

    /**
     * The backing field is declared after this pair; the XML is driven by the annotated getter, so
     * field order does not matter. Being a primitive, an absent attribute unmarshals as false.
     */
    public void setSystemDefaultReplicationPolicy(boolean systemDefaultReplicationPolicy) {
        this.systemDefaultReplicationPolicy = systemDefaultReplicationPolicy;
    }

    /**
     *  Indicates this opaque policy comes with system default configuration for replication
     */
    private boolean systemDefaultReplicationPolicy;

    /**
     * Returns the default replication policy for the service group.
     *
     * @deprecated use #getReplPolicies instead.
     */
    @Deprecated
    @XmlElement
    public ReplicationPolicy getReplPolicy() {
        // Stored apart from replPolicies and never derived from it, so setting one leaves the
        // other untouched; each must be set on its own.
        return replPolicy;
    }

    public void setReplPolicy(ReplicationPolicy replPolicy) {
        this.replPolicy = replPolicy;
    }

    /**
     * Returns the default replication policies for the service group.
     */
    @XmlElement
    public List<ReplicationPolicy> getReplPolicies() {
        // Returns the stored list itself, not a copy, so changes made through it change this
        // object.
        return replPolicies;
    }

    public void setReplPolicies(List<ReplicationPolicy> replPolicies) {
        this.replPolicies = replPolicies;
    }

    /**
     * Primitive flags like this one are always written as attributes, even when false, and an
     * absent attribute reads back as false.
     */
    @XmlAttribute
    public boolean isSystemDefaultSnapshotSchedule() {
        return systemDefaultSnapshotSchedule;
    }

    public void setSystemDefaultSnapshotSchedule(boolean systemDefaultSnapshotSchedule) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
    }

    /**
     * Supported and enabled are independent flags here; nothing in this class keeps enabled false
     * when supported is false.
     */
    @XmlAttribute
    public boolean isHighFrequencySnapSchedSupported() {
        return highFrequencySnapSchedSupported;
    }

    public void setHighFrequencySnapSchedSupported(boolean highFrequencySnapSchedSupported) {
        this.highFrequencySnapSchedSupported = highFrequencySnapSchedSupported;
    }

    @XmlAttribute
    public boolean isHighFrequencySnapshotScheduleEnabled() {
        return highFrequencySnapshotScheduleEnabled;
    }

    public void setHighFrequencySnapshotScheduleEnabled(boolean highFrequencySnapshotScheduleEnabled) {
        this.highFrequencySnapshotScheduleEnabled = highFrequencySnapshotScheduleEnabled;
    }

    /**
     * Returns the default QoS policy for the service group.
     */
    @XmlElement
    public VirtualMachineQoSConfig getQosPolicy() {
        return qosPolicy;
    }

    public void setQosPolicy(VirtualMachineQoSConfig qosPolicy) {
        this.qosPolicy = qosPolicy;
    }

    /**
     * Returns the default snapshot schedule policy for the service group.
     */
    @XmlElement(name = "snapshotSchedules")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> value) {
        this.snapshotSchedules = value;
    }

    /**
     * Declared beside its accessors rather than with the other fields; mapped through
     * getSyncReplConfig, and a null value omits the element.
     */
    private SyncReplConfig syncReplConfig;

    /**
     * Returns the synchronous replication configuration for the service group.
     */
    @XmlElement
    public SyncReplConfig getSyncReplConfig() {
        return syncReplConfig;
    }

    public void setSyncReplConfig(SyncReplConfig syncReplConfig) {
        this.syncReplConfig = syncReplConfig;
    }

    /**
     * Static nested type with no XmlRootElement, so it is only marshalled inside a PolicyConfig,
     * as replPolicy or as an entry of replPolicies.
     */
    public static class ReplicationPolicy {

        /**
         * Indicates the replication policy specified is paused and won't allow any VM under this service group
         * to start replication.
         */
        private boolean paused;

        /**
         * The alert threshold in minutes (0 == disabled)
         */
        private int alertThresholdMinutes;

        /**
         *  Indicates that replication of parents is requested
         */

        private boolean replicateParentsRequested;

        /**
         * The ID of the datastore replication path to use.
         */
        private String datastoreReplPathId;

        /**
         * Indicates if this replication policy is the system default.
         */
        private boolean systemDefault;

        /**
         * Indicates if this replication policy is disabled.
         */
        private boolean disabled;

        /**
         * Indicates if this replication policy is the system default for tgc.
         */
        private boolean tgcServiceGroupDefault;

        /**
         * List of backup schedules.
         */
        private List<VirtualMachineBackupScheduleInfo> backupScheduleInfo;

        @XmlAttribute
        public boolean isPaused() {
            return paused;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        /**
         * Zero disables the alert; the value is not range-checked here, so a negative value passes
         * through unchanged.
         */
        @XmlAttribute
        public int getAlertThresholdMinutes() {
            return alertThresholdMinutes;
        }

        public void setAlertThresholdMinutes(int alertThresholdMinutes) {
            this.alertThresholdMinutes = alertThresholdMinutes;
        }

        @XmlAttribute
        public boolean isReplicateParentsRequested() {
            return replicateParentsRequested;
        }

        public void setReplicateParentsRequested(boolean replicateParentsRequested) {
            this.replicateParentsRequested = replicateParentsRequested;
        }


        /**
         * A null path ID leaves the attribute out of the XML entirely.
         */
        @XmlAttribute
        public String getDatastoreReplPathId() {
            return datastoreReplPathId;
        }

        public void setDatastoreReplPathId(String datastoreReplPathId) {
            this.datastoreReplPathId = datastoreReplPathId;
        }

        /**
         * Only the getter is deprecated; the field and setter are not, and the flag is still
         * serialized.
         */
        @Deprecated
        @XmlAttribute
        public boolean isSystemDefault() {
            return systemDefault;
        }

        public void setSystemDefault(boolean systemDefault) {
            this.systemDefault = systemDefault;
        }

        @XmlAttribute
        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        @XmlAttribute
        public boolean isTgcServiceGroupDefault() {
            return tgcServiceGroupDefault;
        }

        public void setTgcServiceGroupDefault(boolean tgcServiceGroupDefault) {
            this.tgcServiceGroupDefault = tgcServiceGroupDefault;
        }

        /**
         * Each schedule is written as a repeated backupScheduleInfo element; a null list writes
         * none.
         */
        @XmlElement
        public List<VirtualMachineBackupScheduleInfo> getBackupScheduleInfo() {
            return backupScheduleInfo;
        }

        public void setBackupScheduleInfo(List<VirtualMachineBackupScheduleInfo> backupScheduleInfo) {
            this.backupScheduleInfo = backupScheduleInfo;
        }
    }
}
