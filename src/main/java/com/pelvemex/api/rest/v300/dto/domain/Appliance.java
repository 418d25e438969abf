/*
 * Describes a full appliance for the XML API. On top of the shared configuration in BaseAppliance
 * it carries hardware info, maintenance mode, upgrade and customisation data, lists of
 * controllers, disks, components and temperatures, four summary description strings and an error
 * string. Each property is a plain field behind a getter and setter, and lists are stored and
 * returned by reference without copying. The wrapper annotations nest list items, so temperatures
 * appear as one "temperatures" element holding a "temperature" element per entry.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Appliance extends BaseAppliance {

	private ApplianceMaintenanceMode applianceMaintenanceMode;
	private ApplianceInfo info;
	private ApplianceOperationalInfo operationalInfo;
	private ApplianceCustomizationInfo customizationInfo;
	private ApplianceUpgradeInfo upgradeInfo;
	private List<ApplianceController> controllers;
	private List<ApplianceDisk> disks;
	private List<ApplianceComponent> components;
	private List<Temperature> temperatures;
	private String redundancyDescription;
	private String temperatureDescription;
	private String fanDescription;
	private String powerDescription;
	private String errorString;

	/**
	 * Calls initialize so the inherited IP configuration list exists before addIpConfig or
	 * removeIpConfig is used.
	 */
	public Appliance() {
		initialize();
	}

	/**
	 * Does not call initialize itself, so whether the IP configuration list is created depends on
	 * the parent constructor.
	 */
	public Appliance(Uuid u) {
		super(u);
	}

	/**
	 * Adds no setup of its own; the list creation happens in BaseAppliance.initialize.
	 */
	@Override
	protected void initialize() {
		super.initialize();
	}

	@XmlElementWrapper(name = "temperatures")
	@XmlElement(name = "temperature")
	public List<Temperature> getTemperatures() {
		return temperatures;
	}

	public void setTemperatures(List<Temperature> temperatures) {
		this.temperatures = temperatures;
	}

	@XmlElement
	public ApplianceInfo getInfo() {
		return info;
	}

	public void setInfo(ApplianceInfo pelvemexAppliance) {
		this.info = pelvemexAppliance;
	}

	@XmlElement
	public ApplianceOperationalInfo getOperationalInfo() {
		return operationalInfo;
	}

	public void setOperationalInfo(
			ApplianceOperationalInfo applianceOperationalStatus) {
		this.operationalInfo = applianceOperationalStatus;
	}

	@XmlElement
	public ApplianceCustomizationInfo getCustomizationInfo() {
		return customizationInfo;
	}

	public void setCustomizationInfo(
			ApplianceCustomizationInfo customizationInfo) {
		this.customizationInfo = customizationInfo;
	}

	@XmlElement
	public ApplianceUpgradeInfo getUpgradeInfo() {
		return upgradeInfo;
	}

	public void setUpgradeInfo(ApplianceUpgradeInfo upgradeInfo) {
		this.upgradeInfo = upgradeInfo;
	}

	@XmlElementWrapper(name = "controllers")
	@XmlElement(name = "controller")
	public List<ApplianceController> getControllers() {
		return controllers;
	}

	public void setControllers(List<ApplianceController> controllers) {
		this.controllers = controllers;
	}

	@XmlElementWrapper(name = "disks")
	@XmlElement(name = "disk")
	public List<ApplianceDisk> getDisks() {
		return disks;
	}

	public void setDisks(List<ApplianceDisk> disks) {
		this.disks = disks;
	}

	@XmlElementWrapper(name = "components")
	@XmlElement(name = "component")
	public List<ApplianceComponent> getComponents() {
		return components;
	}

	public void setComponents(List<ApplianceComponent> components) {
		this.components = components;
	}

	/**
	 * The four description strings are written as attributes of the appliance element, not as
	 * child elements.
	 */
	@XmlAttribute
	public String getRedundancyDescription() {
		return redundancyDescription;
	}

	public void setRedundancyDescription(String redundancyDescription) {
		this.redundancyDescription = redundancyDescription;
	}

	@XmlAttribute
	public String getTemperatureDescription() {
		return temperatureDescription;
	}

	public void setTemperatureDescription(String temperatureDescription) {
		this.temperatureDescription = temperatureDescription;
	}

	@XmlAttribute
	public String getFanDescription() {
		return fanDescription;
	}

	public void setFanDescription(String fanDescription) {
		this.fanDescription = fanDescription;
	}

	@XmlAttribute
	public String getPowerDescription() {
		return powerDescription;
	}

	public void setPowerDescription(String powerDescription) {
		this.powerDescription = powerDescription;
	}

	/**
	 * The XML property is named maintenanceMode after the getter, while the field is
	 * applianceMaintenanceMode.
	 */
	@XmlElement
	public ApplianceMaintenanceMode getMaintenanceMode() {
		return applianceMaintenanceMode;
	}

	public void setMaintenanceMode(
			ApplianceMaintenanceMode applianceMaintenanceMode) {
		this.applianceMaintenanceMode = applianceMaintenanceMode;
	}

	/**
	 * Written as an attribute, so the error text travels on the appliance element itself rather
	 * than in a child element.
	 */
	@XmlAttribute
	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

}
