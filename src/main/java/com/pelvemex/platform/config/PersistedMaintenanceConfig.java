/*
 * Holds one maintenance window setting: an enabled flag, start and end times, and the times tied
 * to the maintenance-started and maintenance-ended alerts. The constructor assigns every field
 * through its setters. XStream writes it under the alias shown, and toString renders it as JSON
 * through Gson.
 */
package com.pelvemex.platform.config;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("PersistedMaintenanceConfig")
public class PersistedMaintenanceConfig {
    private boolean enabled = false;
    /**
     * -1 is the initial value of each time field, but the only constructor overwrites all of them
     * from its arguments.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long maintenanceStartedAlertTime = -1;
    private long maintenanceEndedAlertTime = -1;

    /**
     * maintenanceStartedTime and maintenanceEndedTime fill the two alert-time fields, not
     * startTime and endTime.
     */
    public PersistedMaintenanceConfig(boolean enabled, long startTime, long endTime, long maintenanceStartedTime,
            long maintenanceEndedTime) {
        super();
        setEnabled(enabled);
        setStartTime(startTime);
        setEndTime(endTime);
        setMaintenanceStartedAlertTime(maintenanceStartedTime);
        setMaintenanceEndedAlertTime(maintenanceEndedTime);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getMaintenanceStartedAlertTime() {
        return maintenanceStartedAlertTime;
    }

    public void setMaintenanceStartedAlertTime(long maintenanceStartedAlertTime) {
        this.maintenanceStartedAlertTime = maintenanceStartedAlertTime;
    }

    public long getMaintenanceEndedAlertTime() {
        return maintenanceEndedAlertTime;
    }

    public void setMaintenanceEndedAlertTime(long maintenanceEndedAlertTime) {
        this.maintenanceEndedAlertTime = maintenanceEndedAlertTime;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
