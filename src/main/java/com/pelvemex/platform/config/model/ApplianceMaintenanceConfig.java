/*
 * The window dates come from the constructor and have no setters, while the two alert times can be
 * set. Adapter converts between this class and the millisecond fields of
 * PersistedMaintenanceConfig.
 */
package com.pelvemex.platform.config.model;

import java.util.Date;

/**
 * The appliance's maintenance mode window, and when its started and ended alerts were last
 * raised. The alert times start at -1 ms, as in the persisted form, until set.
 */
public class ApplianceMaintenanceConfig {
    private boolean enabled;
    private Date startTime;
    private Date endTime;
    /**
     * new Date(-1) is one millisecond before the epoch; Adapter.adaptToModel replaces both alert
     * times with the stored values.
     */
    private Date maintenanceStartedAlertTime = new Date(-1);
    private Date maintenanceEndedAlertTime = new Date(-1);

    public ApplianceMaintenanceConfig(boolean enabled, Date startTime, Date endTime) {
        this.enabled = enabled;
        // The Date objects are kept by reference, and Date is mutable, so a caller that changes
        // them later changes this config.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getMaintenanceStartedAlertTime() {
        return maintenanceStartedAlertTime;
    }

    public void setMaintenanceStartedAlertTime(Date maintenanceStartedAlertTime) {
        this.maintenanceStartedAlertTime = maintenanceStartedAlertTime;
    }

    public Date getMaintenanceEndedAlertTime() {
        return maintenanceEndedAlertTime;
    }

    public void setMaintenanceEndedAlertTime(Date maintenanceEndedAlertTime) {
        this.maintenanceEndedAlertTime = maintenanceEndedAlertTime;
    }

    @Override
    public String toString() {
        // Leaves out both alert times.
        return "ApplianceMaintenanceConfig [enabled=" + enabled + ", startTime=" + startTime + ", endTime=" + endTime
                + "]";
    }
}
