package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains Information about all the available types of snapshots for a VM.
 */
@XmlType
public class VirtualMachineSnapshotInfo extends PelvemexObject {

    // List of snapshot schedules

    List<VirtualMachineSnapshotSchedule> schedules = new ArrayList<>();

    /**
     * Most recent snapshot
     */
    private Snapshot latest;

    /**
     * Most recent replicated snapshot
     */
    private Snapshot latestReplicated;

    /**
     * Base snapshot
     */
    private Snapshot base;

    /**
     * In case the base snapshot has been deleted this can be used to show the vm name
     */
    private String baseVmName;

    /**
     * In case the base snapshot has been deleted this can be used to show the creation time
     */
    private Date baseCreationTime;

    /**
     * whether or not the schedules are system default or not.
     */
    private boolean isSystemDefaultSchedule;

    /**
     * The creation time of the most recent replicated snapshot in ms.
     */
    private long latestReplicatedSnapshotTimeMs;

    @XmlElement
    public List<VirtualMachineSnapshotSchedule> getSchedules() {
        return schedules;
    }

    /**
     * Replaces the list by reference. The starting list is an empty ArrayList, and a null list
     * would make addMissingDefaultSchedules throw.
     */
    public void setSchedules(List<VirtualMachineSnapshotSchedule> schedules) {
        this.schedules = schedules;
    }

    @XmlElement
    public Snapshot getLatest() {
        return latest;
    }

    public void setLatest(Snapshot lastSnapshot) {
        this.latest = lastSnapshot;
    }

    @XmlElement
    public Snapshot getLatestReplicated() {
        return latestReplicated;
    }

    public void setLatestReplicated(Snapshot lastReplSnapshot) {
        this.latestReplicated = lastReplSnapshot;
    }

    @XmlElement
    public Snapshot getBase() {
        return base;
    }

    public void setBase(Snapshot base) {
        this.base = base;
    }

    @XmlAttribute
    public String getBaseVmName() {
        return baseVmName;
    }

    public void setBaseVmName(String baseVmName) {
        this.baseVmName = baseVmName;
    }

    @XmlAttribute
    public Date getBaseCreationTime() {
        return baseCreationTime;
    }

    public void setBaseCreationTime(Date baseCreationTime) {
        this.baseCreationTime = baseCreationTime;
    }

    @XmlAttribute
    public boolean getIsSystemDefaultSchedule() {
        return isSystemDefaultSchedule;
    }

    public void setIsSystemDefaultSchedule(boolean isSystemDefaultSchedule) {
        this.isSystemDefaultSchedule = isSystemDefaultSchedule;
    }

    /**
     * Appends one default schedule from Util.buildDefaultScheduleByType for each schedule type not
     * yet present. Existing schedules, including several of one type, are left untouched. New
     * entries follow enum order, after the existing ones. For example, if only one type is
     * present, a default is appended for every other type.
     */
    public void addMissingDefaultSchedules() {
        for (VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type : VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType
                .values()) {
            boolean addDefaultSchedule = true;
            for (VirtualMachineSnapshotSchedule schedule : schedules) {
                // Types are compared by identity, which is exact for enum constants.
                if (schedule.getType() == type) {
                    addDefaultSchedule = false;
                    break;
                }
            }
            // A second call adds nothing, since every type is then present.
            if (addDefaultSchedule) {
                VirtualMachineSnapshotSchedule schedule = Util.buildDefaultScheduleByType(type);
                this.schedules.add(schedule);
            }
        }
    }

    /**
     * Primitive long, so it reads 0 when never set.
     */
    @XmlAttribute
    public long getLatestReplicatedSnapshotTimeMs() {
        return latestReplicatedSnapshotTimeMs;
    }

    public void setLatestReplicatedSnapshotTimeMs(long latestReplicatedSnapshotTimeMs) {
        this.latestReplicatedSnapshotTimeMs = latestReplicatedSnapshotTimeMs;
    }

}
