/*
 * Pairs a schedule name with a destination retention period in minutes; both are set in the
 * constructor and can be changed later through setters.
 */
package com.pelvemex.repl;

public class BackupVmSchedule {

    private String scheduleName;
    /**
     * Kept as an int count of minutes; the class does no range checking, so zero or negative
     * values are stored as given.
     */
    private int retentionDestinationMinutes;

    public BackupVmSchedule(String scheduleName, int retentionDestinationMinutes) {
        this.scheduleName = scheduleName;
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public int getRetentionDestinationMinutes() {
        return retentionDestinationMinutes;
    }

    public void setRetentionDestinationMinutes(int retentionDestinationMinutes) {
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }
}
