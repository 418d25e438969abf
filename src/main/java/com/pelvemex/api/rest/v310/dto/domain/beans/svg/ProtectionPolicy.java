package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Returns the custom protection policy for the
 * service group.
 *
 */
@XmlRootElement
public class ProtectionPolicy extends PelvemexObject {

    /**
     * Exposed in XML as replicationConfigs, not replConfigs, through the element name on its
     * getter.
     */
    private List<VirtualMachineReplicationConfig> replConfigs;

    /**
     * Indicates that protection policy replication config is inherited from the system
     */
    private boolean systemDefaultReplicationConfig;

    /**
     * Indicates that protection policy snapshot schedule is inherited from the system
     */
    private boolean systemDefaultSnapshotSchedule;

    /**
     * Maps to the highFrequencySnapshotEnabled attribute, a different name from the high-frequency
     * flags on PolicyConfig.
     */
    private boolean highFrequencySnapshotEnabled;

    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;

    /**
     * Returns one or more replication configurations belonging to the service group.
     */
    @XmlElement(name = "replicationConfigs")
    public List<VirtualMachineReplicationConfig> getReplConfigs() {
        return replConfigs;
    }

    public void setReplConfigs(List<VirtualMachineReplicationConfig> replConfigs) {
        this.replConfigs = replConfigs;
    }

    /**
     * Returns true if the service group's protection policy replication config is inherited
     * from the system default.
     */
    @XmlAttribute
    public boolean isSystemDefaultReplicationConfig() {
        return systemDefaultReplicationConfig;
    }

    public void setSystemDefaultReplicationConfig(boolean systemDefaultReplicationConfig) {
        this.systemDefaultReplicationConfig = systemDefaultReplicationConfig;
    }

    /**
     * Both system-default flags are primitives, so an absent attribute reads back as false,
     * meaning not inherited.
     */
    @XmlAttribute
    public boolean isSystemDefaultSnapshotSchedule() {
        return systemDefaultSnapshotSchedule;
    }

    public void setSystemDefaultSnapshotSchedule(boolean systemDefaultSnapshotSchedule) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
    }

    @XmlAttribute
    public boolean isHighFrequencySnapshotEnabled() {
        return highFrequencySnapshotEnabled;
    }

    public void setHighFrequencySnapshotEnabled(boolean highFrequencySnapshotEnabled) {
        this.highFrequencySnapshotEnabled = highFrequencySnapshotEnabled;
    }

    /**
     * Returns one or more snapshot schedules belonging to the service group.
     */
    @XmlElement(name = "snapshotSchedules")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules() {
        // Returns the stored list itself, not a copy.
        return snapshotSchedules;
    }

    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> snapshotSchedules) {
        this.snapshotSchedules = snapshotSchedules;
    }
}
