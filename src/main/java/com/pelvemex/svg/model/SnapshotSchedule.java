package com.pelvemex.svg.model;

public interface SnapshotSchedule {
    /**
     * @return The type of schedule.
     */
    public String getType();

    /**
     * @return The consistency type.
     */
    public String getConsistencyType();

    /**
     * @return The cron expression that defines the schedule.
     */
    public String getCronExpression();

    /**
     * @return The number of minutes that snapshots should be retained.
     */
    public int getSourceRetentionPeriodInMinutes();

    /**
     * Minutes that snapshots are retained on the destination, the counterpart of the source period
     * above.
     */
    public int getDestinationRetentionPeriodInMinutes();

    /**
     * @return True if this is one of the system default snapshot schedules.
     */
    public boolean isSystemDefaultSchedule();
}
