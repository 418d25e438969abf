/*
 * Groups a flag for the system default snapshot schedule with a list of PersistedSnapshotSchedule
 * entries, as one PersistedServiceGroupConfig. The list is stored by reference, and toString
 * renders each entry through that entry's own toString.
 */
package com.pelvemex.svg.persist.config;

import java.util.List;

/**
 * Persisted Snapshot Schedule Config.
 *
 */
public class PersistedSnapshotScheduleConfig extends PersistedServiceGroupConfig {

    private static final long serialVersionUID = 2058626709675926567L;

    private boolean systemDefaultSnapshotSchedule;

    // List of custom snapshot schedules.
    private List<PersistedSnapshotSchedule> snapshotSchedules;

    public PersistedSnapshotScheduleConfig(boolean systemDefaultSnapshotSchedule,
                                           List<PersistedSnapshotSchedule> snapshotSchedules) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
        this.snapshotSchedules = snapshotSchedules;
    }

    public boolean getSystemDefaultSnapshotSchedule() {
        return systemDefaultSnapshotSchedule;
    }

    public void setSystemDefaultSnapshotSchedule(boolean systemDefaultSnapshotSchedule) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
    }

    public List<PersistedSnapshotSchedule> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    public void setSnapshotSchedules(List<PersistedSnapshotSchedule> snapshotSchedules) {
        this.snapshotSchedules = snapshotSchedules;
    }

    @Override
    public String toString() {

        StringBuffer snapshotSchedulesBuffer = new StringBuffer();
        snapshotSchedulesBuffer.append("[ ");
        // Needs a non-null list with non-null entries, each of which also needs its own non-null
        // cron list. Entries are appended with no separator between them.
        for (PersistedSnapshotSchedule snapshotSchedule : this.snapshotSchedules) {
            snapshotSchedulesBuffer.append(snapshotSchedule.toString());
        }
        snapshotSchedulesBuffer.append(" ]");

        // With the flag true and an empty list the result is PersistedSnapshotScheduleConfig
        // [systemDefaultSnapshotSchedule=true, snapshotSchedules=[  ]].
        return "PersistedSnapshotScheduleConfig [systemDefaultSnapshotSchedule=" + systemDefaultSnapshotSchedule
                + ", snapshotSchedules=" + snapshotSchedulesBuffer.toString() + "]";
    }
}
