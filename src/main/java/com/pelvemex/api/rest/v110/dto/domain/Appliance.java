/*
 * Describes one platform node as an XML root element. It holds hardware, operational,
 * customization and upgrade info, lists of controllers, disks, components and temperatures, and
 * four status description strings, on top of the network and service settings inherited from
 * BaseAppliance. The no-argument constructor builds a fresh platform identifier from the clock and
 * then runs initialize, which only delegates to the parent to create the IP config list. The other
 * fields stay null until their setters are called, and lists are stored by reference.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a VMStore PelvemexPlatform.
 *
 */
@XmlRootElement
public class Appliance extends BaseAppliance {

    private ApplianceInfo               info;
    private ApplianceOperationalInfo    operationalInfo;
    private ApplianceCustomizationInfo  customizationInfo;
    private ApplianceUpgradeInfo        upgradeInfo;

    private List<ApplianceController> controllers;
    private List<ApplianceDisk>       disks;
    private List<ApplianceComponent>  components;

    private List<Temperature> temperatures;
    private String            redundancyDescription;
    private String            temperatureDescription;
    private String            fanDescription;
    private String            powerDescription;

    public Appliance() {
        // getPlatformSerialNumber is static, so it can run before the superclass constructor; the
        // identifier is the 16-character clock hex, the separator and the platform code.
        super(Uuid.buildPlatformUuid(getPlatformSerialNumber()));
        // Called explicitly so configIps starts as an empty list; the Uuid constructor below does
        // not call it itself, so callers of that constructor cannot assume the IP list exists.
        initialize();
    }

    public Appliance(Uuid u) {
        super(u);
    }

    /**
     * Adds nothing beyond the parent's setup, which creates the empty configIps list.
     */
    @Override
    protected void initialize() {
        super.initialize();
    }

    /**
     * Marshalled as a temperatures wrapper holding one temperature element per entry; a null list
     * leaves the wrapper out.
     */
    @XmlElementWrapper(name = "temperatures")
    @XmlElement(name = "temperature")
    public List<Temperature> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<Temperature> temperatures) {
        this.temperatures = temperatures;
    }

    /**
     * Despite its name, the value comes from the clock rather than from hardware, through
     * long2Hexadecimal of the current milliseconds, so two appliances built in the same
     * millisecond get equal identifiers.
     */
    public static String getPlatformSerialNumber() {
        return Uuid.getCurrentSystemTimeAsInstanceId();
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

    public void setOperationalInfo(ApplianceOperationalInfo applianceOperationalStatus) {
        this.operationalInfo = applianceOperationalStatus;
    }

    /**
     * The information is about the VMstore node host customization information
     * 
     */
    @XmlElement
    public ApplianceCustomizationInfo getCustomizationInfo() {
        return customizationInfo;
    }

    public void setCustomizationInfo(ApplianceCustomizationInfo customizationInfo) {
        this.customizationInfo = customizationInfo;
    }

    /**
     * Describes system upgrade information of the appliance
     * 
     */
    @XmlElement
    public ApplianceUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(ApplianceUpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    /**
     * Controllers, disks and components follow the same pattern, with a plural wrapper element and
     * a singular item element.
     */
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
     * The four description strings are written as attributes of the appliance element rather than
     * as child elements, and a null value leaves the attribute out.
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
}
