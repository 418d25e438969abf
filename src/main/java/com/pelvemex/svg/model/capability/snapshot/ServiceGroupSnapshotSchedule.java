/*
 * Describes one snapshot schedule of a service group: its name, kind, consistency level, cron
 * expressions, and how many minutes snapshots are kept at the source and at the destination. It
 * can be built from explicit values, from a persisted schedule record, or from a REST-layer VM
 * snapshot schedule. For the REST-layer schedule, the type and consistency are mapped through
 * ServiceGroupApiAdapter. Equality and hashing treat the cron expressions as a set, so two
 * schedules that list the same expressions in another order or with repeats compare equal.
 */
package com.pelvemex.svg.model.capability.snapshot;

import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.broker.impl.v310.adapter.ServiceGroupApiAdapter;
import com.pelvemex.svg.persist.config.PersistedSnapshotSchedule;

import java.util.HashSet;
import java.util.List;

public class ServiceGroupSnapshotSchedule {
    private String name;
    private ServiceGroupSnapshotScheduleType type;
    private List<String> cronExpressions;
    private ServiceGroupSnapshotConsistency consistency;
    private int retentionSourceMinutes;
    private int retentionDestinationMinutes;

    public enum ServiceGroupSnapshotScheduleType {
        HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM;
        /**
         * Hand-written list of the constants for use in text; it is not derived from values(), so
         * adding or renaming a constant means updating this string too.
         */
        public static final String allValues = "HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM";
    }

    public enum ServiceGroupSnapshotConsistency {
        CRASH_CONSISTENT, VM_CONSISTENT, APP_CONSISTENT;
        /**
         * Kept by hand like the list above, so it must change whenever the constants do.
         */
        public static final String allValues = "CRASH_CONSISTENT, VM_CONSISTENT, APP_CONSISTENT";
    }

    public ServiceGroupSnapshotSchedule(String name, ServiceGroupSnapshotScheduleType type,
            ServiceGroupSnapshotConsistency consistency,
            List<String> cronExpressions,
            int retentionSourceMinutes,
            int retentionDestinationMinutes,
            boolean isSystemDefaultSchedule) {
        this.name = name;
        this.type = type;
        this.consistency = consistency;
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through this object.
        this.cronExpressions = cronExpressions;
        this.retentionSourceMinutes = retentionSourceMinutes;
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }

    public ServiceGroupSnapshotSchedule(PersistedSnapshotSchedule snapshotSchedule) {
        this.name = snapshotSchedule.getName();
        this.type = snapshotSchedule.getType();
        this.consistency = snapshotSchedule.getConsistencyType();
        // The persisted record already yields this class's enums for type and consistency, so no
        // mapping is needed here, unlike the API constructor below.
        this.cronExpressions = snapshotSchedule.getCronExpression();
        this.retentionSourceMinutes = snapshotSchedule.getSourceRetentionPeriodInMinutes();
        this.retentionDestinationMinutes = snapshotSchedule.getDestinationRetentionPeriodInMinutes();
    }

    public ServiceGroupSnapshotSchedule(VirtualMachineSnapshotSchedule snapshotSchedule) {
        this.name = snapshotSchedule.getName();
        // The API schedule carries type and consistency in its own form; ServiceGroupApiAdapter
        // maps each to this class's enums.
        this.type = ServiceGroupApiAdapter.adaptToServiceGroupSnapshotScheduleType(snapshotSchedule.getType());
        this.consistency = ServiceGroupApiAdapter.adaptToServiceGroupSnapshotConsistency(snapshotSchedule.getConsistency());
        this.cronExpressions = snapshotSchedule.getCronExpressions();
        this.retentionSourceMinutes = snapshotSchedule.getRetentionSourceMinutes();
        this.retentionDestinationMinutes = snapshotSchedule.getRetentionDestinationMinutes();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceGroupSnapshotScheduleType getType() {
        return type;
    }

    public void setType(ServiceGroupSnapshotScheduleType type) {
        this.type = type;
    }

    public ServiceGroupSnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(ServiceGroupSnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    public List<String> getCronExpressions() {
        return this.cronExpressions;
    }

    public void setCronExpressions(List<String> cronExpressions) {
        this.cronExpressions = cronExpressions;
    }

    public int getRetentionSourceMinutes() {
        return retentionSourceMinutes;
    }

    public void setRetentionSourceMinutes(int retentionSourceMinutes) {
        this.retentionSourceMinutes = retentionSourceMinutes;
    }

    public int getRetentionDestinationMinutes() {
        return retentionDestinationMinutes;
    }

    public void setRetentionDestinationMinutes(int retentionDestinationMinutes) {
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }

    @Override
    public int hashCode() {
        // Folds each field with the usual multiply-by-31 scheme. A null reference field
        // contributes 0, and the retention minutes are added as raw ints.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.consistency == null) ? 0 : this.consistency.hashCode());
        // Hashes a HashSet copy of the cron list so the value matches equals, which ignores order
        // and repeats; e.g. ["a","b"] and ["b","a","a"] both hash as the set {a, b}.
        result = prime * result + ((this.cronExpressions == null) ? 0 : new HashSet<String>(this.cronExpressions).hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + this.retentionDestinationMinutes;
        result = prime * result + this.retentionSourceMinutes;
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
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
        ServiceGroupSnapshotSchedule other = (ServiceGroupSnapshotSchedule) obj;
        // Enum fields are compared by identity, which is exact for enum constants and also treats
        // two nulls as equal.
        if (this.consistency != other.consistency) {
            return false;
        }
        // Cron lists match when each contains all of the other's entries, so order and duplicates
        // are ignored. A null list only equals another null list, and two empty lists are equal.
        if (this.cronExpressions == null) {
            if (other.cronExpressions != null) {
                return false;
            }
        } else if (other.cronExpressions == null
                || !this.cronExpressions.containsAll(other.cronExpressions)
                || !other.cronExpressions.containsAll(this.cronExpressions)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.retentionDestinationMinutes != other.retentionDestinationMinutes) {
            return false;
        }
        if (this.retentionSourceMinutes != other.retentionSourceMinutes) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Cron expressions are appended back to back with no separator, so ["a","b"] prints as [
        // ab ] and a null list prints as [  ].
        StringBuffer cronExpressionsBuffer = new StringBuffer();
        cronExpressionsBuffer.append("[ ");
        if (this.cronExpressions != null) {
            for (String cronExpression : this.cronExpressions) {
                cronExpressionsBuffer.append(cronExpression.toString());
            }
        }
        cronExpressionsBuffer.append(" ]");

        return "ServiceGroupSnapshotSchedule [name=" + this.name + ", "
                + "type=" + this.type + ", "
                + "consistency=" + this.consistency + ", "
                + "cronExpressions=" + cronExpressionsBuffer.toString() + ", "
                + "retentionSourceMinutes=" + this.retentionSourceMinutes + ", "
                + "retentionDestinationMinutes=" + this.retentionDestinationMinutes
                + "]";
    }
}
