/*
 * Stores one snapshot schedule as a PersistedServiceGroupConfig: a name, schedule type,
 * consistency kind, a list of cron expressions, and retention periods in minutes for source and
 * destination. It can be built field by field or copied from a ServiceGroupSnapshotSchedule model
 * object. toString renders the cron list inline.
 */
package com.pelvemex.svg.persist.config;

import com.pelvemex.svg.model.capability.snapshot.ServiceGroupSnapshotSchedule;

import java.util.List;

/**
 * Persisted Snapshot Schedule
 *
 */
public class PersistedSnapshotSchedule extends PersistedServiceGroupConfig {
    private static final long serialVersionUID = 1L;

    private String name;

    private ServiceGroupSnapshotSchedule.ServiceGroupSnapshotScheduleType type;

    private ServiceGroupSnapshotSchedule.ServiceGroupSnapshotConsistency consistencyType;

    private List<String> cronExpression;

    private int sourceRetentionPeriodInMinutes;

    private int destinationRetentionPeriodInMinutes;

    /**
     * Each argument is stored directly, and the cron list reference is kept as passed, so later
     * changes the caller makes to that list show up here.
     */
    public PersistedSnapshotSchedule(String name, ServiceGroupSnapshotSchedule.ServiceGroupSnapshotScheduleType type,
                                     ServiceGroupSnapshotSchedule.ServiceGroupSnapshotConsistency consistencyType, List<String> cronExpression, int sourceRetentionPeriodInMinutes,
                                     int destinationRetentionPeriodInMinutes) {
        this.name = name;
        this.type = type;
        this.consistencyType = consistencyType;
        this.cronExpression = cronExpression;
        this.sourceRetentionPeriodInMinutes = sourceRetentionPeriodInMinutes;
        this.destinationRetentionPeriodInMinutes = destinationRetentionPeriodInMinutes;
    }

    /**
     * Maps model getters onto differently named fields: getConsistency to consistencyType,
     * getCronExpressions to cronExpression, and the two retention minute getters to the source and
     * destination periods. A null argument throws NullPointerException on the first getter call.
     */
    public PersistedSnapshotSchedule(ServiceGroupSnapshotSchedule serviceGroupSnapshotSchedule) {
        this.name = serviceGroupSnapshotSchedule.getName();
        this.type = serviceGroupSnapshotSchedule.getType();
        this.consistencyType = serviceGroupSnapshotSchedule.getConsistency();
        this.cronExpression = serviceGroupSnapshotSchedule.getCronExpressions();
        // Values are copied with no unit change, so a model source retention of 1440 minutes stays
        // 1440 here.
        this.sourceRetentionPeriodInMinutes = serviceGroupSnapshotSchedule.getRetentionSourceMinutes();
        this.destinationRetentionPeriodInMinutes = serviceGroupSnapshotSchedule.getRetentionDestinationMinutes();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceGroupSnapshotSchedule.ServiceGroupSnapshotScheduleType getType() {
        return type;
    }

    public void setType(ServiceGroupSnapshotSchedule.ServiceGroupSnapshotScheduleType type) {
        this.type = type;
    }

    public ServiceGroupSnapshotSchedule.ServiceGroupSnapshotConsistency getConsistencyType() {
        return consistencyType;
    }

    public void setConsistencyType(ServiceGroupSnapshotSchedule.ServiceGroupSnapshotConsistency consistencyType) {
        this.consistencyType = consistencyType;
    }

    public List<String> getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(List<String> cronExpression) {
        this.cronExpression = cronExpression;
    }

    public int getSourceRetentionPeriodInMinutes() {
        return sourceRetentionPeriodInMinutes;
    }

    public void setSourceRetentionPeriodInMinutes(int sourceRetentionPeriodInMinutes) {
        this.sourceRetentionPeriodInMinutes = sourceRetentionPeriodInMinutes;
    }

    public int getDestinationRetentionPeriodInMinutes() {
        return destinationRetentionPeriodInMinutes;
    }

    public void setDestinationRetentionPeriodInMinutes(int destinationRetentionPeriodInMinutes) {
        this.destinationRetentionPeriodInMinutes = destinationRetentionPeriodInMinutes;
    }

    @Override
    public String toString() {

        StringBuffer cronExpressionsBuffer = new StringBuffer();
        cronExpressionsBuffer.append("[ ");
        // The loop needs cronExpression to be non-null and every entry non-null. Entries are
        // appended with no separator, so expressions a and b render as [ ab ], and an empty list
        // renders as [  ].
        for (String cronExpn : this.cronExpression) {
            cronExpressionsBuffer.append(cronExpn.toString());
        }
        cronExpressionsBuffer.append(" ]");

        // Retention periods print as raw minute counts, and an unset name or enum prints as null.
        return "PersistedSnapshotSchedule [name=" + name + ", type=" + type + ", consistencyType=" + consistencyType
                + ", cronExpression=" + cronExpressionsBuffer.toString() + ", sourceRetentionPeriodInMinutes="
                + sourceRetentionPeriodInMinutes + ", destinationRetentionPeriodInMinutes="
                + destinationRetentionPeriodInMinutes + "]";
    }
}
