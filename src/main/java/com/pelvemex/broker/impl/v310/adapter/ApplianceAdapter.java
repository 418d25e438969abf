/*
 * Converts appliance maintenance and user-agreement settings between platform models and API DTOs.
 * Also turns hardware readings (components, temperatures, DOMs, disks) into DTOs with a normalized
 * status string. The component converters share getComponentStatus, which folds blank text and the
 * names of DISK_STATE_ACTIVE, DISK_STATE_SPARE and DISK_STATE_NONE into Util.UPPERCASE_OK_STATUS.
 * They also share addNonOkStatus, which appends each distinct remaining status to a list the
 * caller supplies. One list passed through many conversions therefore collects every problem
 * status seen across the appliance.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.pelvemex.api.rest.v310.dto.UserAgreement;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.DOM;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.ipc.generated.DiskInfo;
import com.pelvemex.ipc.generated.DomInfo;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;
import com.pelvemex.platform.config.model.ApplianceUserAgreementConfig;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class ApplianceAdapter
{
	/**
	 * Convert model's maintenance mode to dto (API layer)
	 *
	 * @param config
	 *            model maintenance mode spec
	 * @return maintenance mode dto for API layer
	 */
	public static ApplianceMaintenanceMode maintenanceModeToDto(ApplianceMaintenanceConfig config)
	{
		ApplianceMaintenanceMode dto = new ApplianceMaintenanceMode();
		dto.setIsEnabled(config.isEnabled());
		// Unlike the reverse conversion, there is no null guard here: a null config, start time or
		// end time throws NullPointerException.
		dto.setStartTime(new DateTime(config.getStartTime().getTime()));
		dto.setEndTime(new DateTime(config.getEndTime().getTime()));
		return dto;
	}

	/**
	 * Convert from the maintenance mode dto (API layer) to model's
	 * maintenance mode spec.
	 *
	 * @param config
	 *            maintenance mode dto (API layer)
	 * @return maintenance mode model
	 */
	public static ApplianceMaintenanceConfig maintenanceModeToModel(ApplianceMaintenanceMode config)
	{
		// A missing start or end time becomes new Date(0), the epoch, instead of a null Date. For
		// example, a DTO with no end time yields a model whose end is 0 milliseconds.
		ApplianceMaintenanceConfig model =
			new ApplianceMaintenanceConfig(config.getIsEnabled(),
										   new Date(config.getStartTime() != null ?
										   config.getStartTime().getMillis() : 0),
										   new Date(config.getEndTime() != null ?
										   config.getEndTime().getMillis() : 0));
		return model;
	}


	/**
	 * Convert model's user agreement config to dto (API layer)
	 *
	 * @param modelConfig
	 *            model user agreement config
	 * @return user agreement dto for API layer
	 */
	public static UserAgreement userAgreementToDto(ApplianceUserAgreementConfig modelConfig)
	{
		// Null passes straight through as null, matching userAgreementToModel.
		if (modelConfig == null)
		{
			return null;
		}
		UserAgreement dto = new UserAgreement();
		dto.setEnabled(modelConfig.isEnabled());
		dto.setMessage(modelConfig.getMessage());
		return dto;
	}

	/**
	 * Convert from the user agreement dto (API layer) to model's
	 * user agreement config
	 *
	 * @param dtoConfig
	 *            user agreement dto (API layer)
	 * @return user agreement model
	 */
	public static ApplianceUserAgreementConfig userAgreementToModel(UserAgreement dtoConfig)
	{
		if (dtoConfig == null)
		{
			return null;
		}

		return new ApplianceUserAgreementConfig(dtoConfig.getIsEnabled(), dtoConfig.getMessage());
	}

	public static ApplianceComponent toApplianceComponent(
			ApplianceComponent.ApplianceComponentType type,
			String locator,
			String status,
			String description,
			List<String> nonOkStatusMessages)
	{
		// The status is normalized before it is stored, so the component and the non-OK list see
		// the same value. For example, "disk_state_active" is stored as the OK constant.
		status = getComponentStatus(status);
		ApplianceComponent component = new ApplianceComponent(type);
		component.setLocator(locator);
		component.setStatus(status);
		component.setDescription(description);
		// Normalized status is never blank, so an OK status short-circuits before the list is
		// touched. The list must be non-null only when the status is not OK.
		addNonOkStatus(nonOkStatusMessages, status);
		return component;
	}

	public static Temperature toTemperature(
			com.pelvemex.ipc.generated.Temperature comp,
			List<String> nonOkStatusMessages)
	{
		String status = getComponentStatus(comp.getStatus());
		Temperature temperature = new Temperature(comp.getLocator(), status, comp.getDescription());
		temperature.setValue(comp.getValue());
		temperature.setUnit(comp.getUnit());
		addNonOkStatus(nonOkStatusMessages, status);
		return temperature;
	}

	public static DOM toDOM(
			DomInfo comp)
	{
		// Unlike the other component converters, this one takes no message list, so a non-OK DOM
		// status is not collected anywhere.
		String status = getComponentStatus(comp.getStatus());
		DOM dom = new DOM();
		dom.setDescription(comp.getDescription());
		dom.setStatus(status);
		return dom;
	}

	public static ApplianceDisk toApplianceDisk(DiskInfo diskInfo)
	{
		// Convenience overload for callers that do not need the non-OK messages; they are
		// collected into a list that is then discarded.
		return toApplianceDisk(diskInfo, new ArrayList<String>());
	}

	public static ApplianceDisk toApplianceDisk(DiskInfo diskInfo, List<String> nonOkStatusMessages)
	{
		// The summary status comes from the enum's toString() after normalization, while the
		// detailed state below is looked up from the raw name(), so the state keeps the
		// distinction the summary status folds away.
		String status = getComponentStatus(diskInfo.getStatus().toString());
		ApplianceDisk disk =
			new ApplianceDisk(diskInfo.getLocator(), status, diskInfo.getDescription());
		disk.setState(ApplianceDisk.ApplianceDiskState.getType(diskInfo.getStatus().name()));
		disk.setDiskType(ApplianceDisk.ApplianceDiskType.getType(diskInfo.getType().name()));
		disk.setRebuildPercent(diskInfo.getRebuildPercent());
		disk.setRebuildRemainingSeconds(diskInfo.getRebuildSecLeft());
		// Size and unit are read from public fields of DiskInfo rather than through getters.
		disk.setSize(diskInfo.size);
		disk.setSizeUnit(diskInfo.unit);
		addNonOkStatus(nonOkStatusMessages, status);
		return disk;
	}


	/**
	 * Adds the status only if it is non-blank, not OK in any letter case, not an active or spare
	 * disk-state name, and not already present. This keeps the list free of duplicates and in
	 * first-seen order. For example, statuses "FAILED", "FAILED", "OK" leave just ["FAILED"].
	 */
	private static void addNonOkStatus(List<String> nonOkStatusMessages, String status) {
		if (StringUtils.isNotBlank(status) && !status.equalsIgnoreCase(Util.UPPERCASE_OK_STATUS) &&
			!status.equalsIgnoreCase(ApplianceDisk.ApplianceDiskState.DISK_STATE_ACTIVE.name()) &&
			!status.equalsIgnoreCase(ApplianceDisk.ApplianceDiskState.DISK_STATE_SPARE.name()) &&
			!nonOkStatusMessages.contains(status)) {
			nonOkStatusMessages.add(status);
		}
	}

	/**
	 * Blank input, including null, and the three disk-state names in any case all give
	 * Util.UPPERCASE_OK_STATUS. Any other text, such as "Degraded", is returned unchanged with its
	 * case kept.
	 */
	public static String getComponentStatus(String status)
	{
		if (StringUtils.isBlank(status) ||
			status.equalsIgnoreCase(ApplianceDisk.ApplianceDiskState.DISK_STATE_ACTIVE.name()) ||
			status.equalsIgnoreCase(ApplianceDisk.ApplianceDiskState.DISK_STATE_SPARE.name()) ||
			status.equalsIgnoreCase(ApplianceDisk.ApplianceDiskState.DISK_STATE_NONE.name()))
		{
			return Util.UPPERCASE_OK_STATUS;
		}

		//Try to return the constant static
		if (status.equals(Util.UPPERCASE_OK_STATUS)) {
			return Util.UPPERCASE_OK_STATUS;
		}
		// A case variant of the OK text is replaced by the constant itself, so every caller sees a
		// single spelling.
		if (status.equalsIgnoreCase(Util.UPPERCASE_OK_STATUS)) {
			return Util.UPPERCASE_OK_STATUS;
		}

		return status;
	}
}
