/*
 * Converts appliance maintenance-mode settings between the platform config model and the API DTO.
 * The DTO holds start and end times as epoch milliseconds and the model holds them as Date
 * objects, so a round trip keeps the millisecond values.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;

import java.util.Date;

public class ApplianceAdapter {

    public static ApplianceMaintenanceMode maintenanceModeToDto(ApplianceMaintenanceConfig config) {
        ApplianceMaintenanceMode dto = new ApplianceMaintenanceMode();
        dto.setIsEnabled(config.isEnabled());
        dto.setStartTime(config.getStartTime().getTime());
        dto.setEndTime(config.getEndTime().getTime());
        return dto;
    }

    public static ApplianceMaintenanceConfig maintenanceModeToModel(ApplianceMaintenanceMode config) {
        return new ApplianceMaintenanceConfig(config.getIsEnabled(), new Date(config.getStartTime()), new Date(
                config.getEndTime()));
    }
}
