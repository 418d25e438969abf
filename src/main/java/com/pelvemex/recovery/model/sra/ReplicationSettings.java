/*
 * Holds a device's snapshot schedule list and HFS flag for ReplicationDevice, which replaces the
 * list on every decode. The list starts empty so callers can read it before any schedules are set,
 * and setSnapshotSchedules keeps the given list reference instead of copying it.
 */
package com.pelvemex.recovery.model.sra;

import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;

import java.util.ArrayList;
import java.util.List;

public class ReplicationSettings {
    private List<VirtualMachineSnapshotSchedule>    snapshotSchedules;
    private boolean hfsEnabled;
    public ReplicationSettings() {
        this.snapshotSchedules = new ArrayList<VirtualMachineSnapshotSchedule>();
    }

    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> schedules) {
        snapshotSchedules = schedules;
    }

    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    public boolean isHfsEnabled() {
        return hfsEnabled;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        this.hfsEnabled = hfsEnabled;
    }
}
