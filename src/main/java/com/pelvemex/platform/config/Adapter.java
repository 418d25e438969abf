/*
 * Converts appliance maintenance and user agreement settings between the model classes and their
 * persisted counterparts. Maintenance times are Date values in the model and long millisecond
 * values when persisted, converted with new Date(long) one way and getTime() the other, so a round
 * trip keeps each instant. The user agreement pair copies the enabled flag and message unchanged
 * and maps null to null, while the maintenance pair has no null check.
 */
package com.pelvemex.platform.config;

import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;
import com.pelvemex.platform.config.model.ApplianceUserAgreementConfig;
import com.pelvemex.platform.config.persist.PersistedMaintenanceConfig;
import com.pelvemex.platform.config.persist.PersistedUserAgreementConfig;

import java.util.Date;

public class Adapter {
    public static ApplianceMaintenanceConfig adaptToModel(PersistedMaintenanceConfig maintenanceConfig) {
        // Start and end times go into the constructor and the two alert times are set afterwards;
        // a stored value of 0 becomes a Date at the Unix epoch, not null.
        ApplianceMaintenanceConfig config = new ApplianceMaintenanceConfig(maintenanceConfig.isEnabled(),
                new Date(maintenanceConfig.getStartTime()), new Date(maintenanceConfig.getEndTime()));
        config.setMaintenanceStartedAlertTime(new Date(maintenanceConfig.getMaintenanceStartedAlertTime()));
        config.setMaintenanceEndedAlertTime(new Date(maintenanceConfig.getMaintenanceEndedAlertTime()));
        return config;
    }

    public static PersistedMaintenanceConfig adaptToPersit(ApplianceMaintenanceConfig maintenanceConfig) {
        // These asserts run only when the JVM has assertions enabled; otherwise a null time fails
        // at its getTime() call below with a NullPointerException.
        assert maintenanceConfig.getStartTime() != null;
        assert maintenanceConfig.getEndTime() != null;
        assert maintenanceConfig.getMaintenanceStartedAlertTime() != null;
        assert maintenanceConfig.getMaintenanceEndedAlertTime() != null;
        return new PersistedMaintenanceConfig(maintenanceConfig.isEnabled(), maintenanceConfig.getStartTime().getTime(),
                maintenanceConfig.getEndTime().getTime(), maintenanceConfig.getMaintenanceStartedAlertTime().getTime(),
                maintenanceConfig.getMaintenanceEndedAlertTime().getTime());
    }

    public static PersistedUserAgreementConfig adaptToPersist(ApplianceUserAgreementConfig config) {
        if (config == null) {
            return null;
        }
        return new PersistedUserAgreementConfig(config.isEnabled(), config.getMessage());
    }

    public static ApplianceUserAgreementConfig adaptToModel(PersistedUserAgreementConfig config) {
        if (config == null) {
            return null;
        }
        return new ApplianceUserAgreementConfig(config.isEnabled(), config.getMessage());
    }
}
