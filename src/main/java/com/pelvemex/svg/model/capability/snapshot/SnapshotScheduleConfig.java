/*
 * Groups a service group's snapshot schedules with a flag for whether the system default schedule
 * is in use, forming the snapshot capability's config. Equality treats the schedule list as a set.
 * It relies on ServiceGroupSnapshotSchedule's own equals and hashCode, which in turn ignore
 * cron-expression order.
 */
package com.pelvemex.svg.model.capability.snapshot;

import com.pelvemex.svg.model.capability.CapabilityConfig;

import java.util.HashSet;
import java.util.List;

public class SnapshotScheduleConfig implements CapabilityConfig {
    private boolean systemDefaultSnapshotSchedule;
    private List<ServiceGroupSnapshotSchedule> snapshotSchedules;

    public SnapshotScheduleConfig(boolean systemDefaultSnapshotSchedule,
            List<ServiceGroupSnapshotSchedule> snapshotSchedules) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
        // The list is kept by reference, so changes the caller makes afterwards are seen here and
        // through getSnapshotSchedules.
        this.snapshotSchedules = snapshotSchedules;
    }

    public boolean getSystemDefaultSnapshotSchedule() {
        return systemDefaultSnapshotSchedule;
    }

    public void setSystemDefaultSnapshotSchedule(boolean systemDefaultSnapshotSchedule) {
        this.systemDefaultSnapshotSchedule = systemDefaultSnapshotSchedule;
    }

    public List<ServiceGroupSnapshotSchedule> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    public void setSnapshotSchedules(List<ServiceGroupSnapshotSchedule> snapshotSchedules) {
        this.snapshotSchedules = snapshotSchedules;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A HashSet copy makes the hash independent of the order and repeats of schedules,
        // matching equals below.
        result = prime * result + ((this.snapshotSchedules == null) ? 0
                : new HashSet<ServiceGroupSnapshotSchedule>(this.snapshotSchedules).hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; with a null list
        // and the flag false the result is 31 * 31 + 1237 = 2198.
        result = prime * result + (this.systemDefaultSnapshotSchedule ? 1231 : 1237);
        return result;
    }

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
        SnapshotScheduleConfig other = (SnapshotScheduleConfig) obj;
        // Lists match when each contains all of the other's schedules, compared with
        // ServiceGroupSnapshotSchedule.equals, so order and duplicates do not matter. A null list
        // matches only another null list.
        if (this.snapshotSchedules == null) {
            if (other.snapshotSchedules != null) {
                return false;
            }
        } else if (other.snapshotSchedules == null
                || !this.snapshotSchedules.containsAll(other.snapshotSchedules)
                || !other.snapshotSchedules.containsAll(this.snapshotSchedules)) {
            return false;
        }
        if (this.systemDefaultSnapshotSchedule != other.systemDefaultSnapshotSchedule) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Each schedule's toString is appended back to back inside the brackets, with no separator
        // between schedules.
        StringBuffer snapshotSchedulesBuffer = new StringBuffer();
        snapshotSchedulesBuffer.append("[ ");
        if (this.snapshotSchedules != null) {
            for (ServiceGroupSnapshotSchedule snapshotSchedule : this.snapshotSchedules) {
                snapshotSchedulesBuffer.append(snapshotSchedule.toString());
            }
        }
        snapshotSchedulesBuffer.append(" ]");
        return "SnapshotScheduleConfig [systemDefaultSnapshotSchedule=" + systemDefaultSnapshotSchedule
                + ", snapshotSchedules=" + snapshotSchedulesBuffer.toString() + "]";
    }

}
