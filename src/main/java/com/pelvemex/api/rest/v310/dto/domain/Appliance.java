/*
 * Describes the current state of one appliance for the REST layer, adding hardware, operational,
 * upgrade, maintenance, encryption and staging details on top of the network and service settings
 * held by BaseAppliance. The no-arg constructor gives the object a platform uuid built from
 * getPlatformSerialNumber and then runs initialize, which clears errorString and lets the parent
 * create an empty IP list. The Uuid constructor only passes its argument up. Every other member is
 * a getter/setter pair that JAXB writes as a nested element or an XML attribute, with no checks or
 * copying.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApplianceAllowSnapshotIncompleteVm;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApplianceUpgradeCommandInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceStagingAreaInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class contains information about the current state of a appliance
 */
@XmlRootElement
public class Appliance extends BaseAppliance {
    /**
     * All fields start null except allowSnapshotIncompleteVm and enableApm, and that includes each
     * list. Getters return the stored object itself, and setters keep whatever the caller passes.
     */
    private ApplianceInfo info;
    private ApplianceOperationalInfo operationalInfo;
    private ApplianceCustomizationInfo customizationInfo;
    private ApplianceUpgradeInfo upgradeInfo;
    private List<ApplianceController> controllers;
    private List<ApplianceDisk> disks;
    private List<ApplianceComponent> components;
    private String redundancyDescription;
    private String temperatureDescription;
    private String fanDescription;
    private String powerDescription;
    private ApplianceMaintenanceMode maintenanceMode;
    private ApplianceDiskEncryptionInfo diskEncryptionInfo;
    private String errorString;
    /**
     * The default is a config built with false, so this property is non-null even if its setter is
     * never called.
     */
    private ApplianceAllowSnapshotIncompleteVm allowSnapshotIncompleteVm = new ApplianceAllowSnapshotIncompleteVm(false);
    private List<String> httpsProtocols;
    private ApplianceStagingAreaInfo stagingArea;
    private ApplianceUpgradeCommandInfo upgradeCommandInfo;
    /**
     * This flag starts false.
     */
    private boolean enableApm;
    private List<Temperature> temperatures;

    /**
     * Default constructor
     */
    public Appliance() {
        // The uuid is built from getPlatformSerialNumber through Uuid.buildPlatformUuid before
        // initialize runs, so each no-arg Appliance takes its identity from that static call.
        super(Uuid.buildPlatformUuid(getPlatformSerialNumber()));
        // This runs Appliance.initialize, which nulls errorString and then has BaseAppliance
        // create an empty configIps list, so addIpConfig works on the new object.
        initialize();
    }

    /**
     * This constructor makes no initialize call of its own. Any later use of addIpConfig therefore
     * depends on the parent constructors or setConfigIps having provided the list.
     */
    public Appliance(Uuid u) {
        super(u);
    }

    @Override
    protected void initialize() {
        // errorString is reset first, and the call to super.initialize then keeps the parent's
        // step of creating a fresh IP list; dropping that call would leave configIps unset.
        errorString = null;

        super.initialize();
    }

    /**
     * Without a wrapper element, JAXB writes one temperatures element per list entry, and a null
     * list writes none.
     */
    @XmlElement(name = "temperatures")
    public List<Temperature> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<Temperature> temperatures) {
        this.temperatures = temperatures;
    }

    /**
     * The method is static so the no-arg constructor can call it inside super(...) before the
     * instance exists. Its value comes straight from Uuid.getCurrentSystemTimeAsInstanceId.
     */
    public static String getPlatformSerialNumber() {
        return Uuid.getCurrentSystemTimeAsInstanceId();
    }

    /**
     * @return the pelvemexAppliance
     */
    @XmlElement
    public ApplianceInfo getInfo() {
        return info;
    }

    /**
     * @param pelvemexAppliance the pelvemexAppliance to set
     */
    public void setInfo(ApplianceInfo pelvemexAppliance) {
        // The parameter name differs from the property, but the value lands in info, which JAXB
        // writes as the element info.
        this.info = pelvemexAppliance;
    }

    /**
     * @return the applianceOperationalStatus
     */
    @XmlElement
    public ApplianceOperationalInfo getOperationalInfo() {
        return operationalInfo;
    }

    /**
     * @param applianceOperationalStatus the applianceOperationalStatus to set
     */
    public void setOperationalInfo(ApplianceOperationalInfo applianceOperationalStatus) {
        this.operationalInfo = applianceOperationalStatus;
    }

    /**
     * @return the customizationInfo
     */
    @XmlElement
    public ApplianceCustomizationInfo getCustomizationInfo() {
        return customizationInfo;
    }

    /**
     * @param customizationInfo the customizationInfo to set
     */
    public void setCustomizationInfo(ApplianceCustomizationInfo customizationInfo) {
        this.customizationInfo = customizationInfo;
    }

    @XmlElement
    public ApplianceUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(ApplianceUpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    /**
     * @return the controllers
     */
    @XmlElement(name = "controllers")
    public List<ApplianceController> getControllers() {
        return controllers;
    }

    /**
     * @param controllers the controllers to set
     */
    public void setControllers(List<ApplianceController> controllers) {
        this.controllers = controllers;
    }

    /**
     * @return the disks
     */
    @XmlElement(name = "disks")
    public List<ApplianceDisk> getDisks() {
        return disks;
    }

    /**
     * @param disks the disks to set
     */
    public void setDisks(List<ApplianceDisk> disks) {
        this.disks = disks;
    }

    /**
     * @return the components
     */
    @XmlElement(name = "components")
    public List<ApplianceComponent> getComponents() {
        return components;
    }

    /**
     * @param components the components to set
     */
    public void setComponents(List<ApplianceComponent> components) {
        this.components = components;
    }

    /**
     * This and the three description properties after it are plain strings written as XML
     * attributes, with no formatting or checks here.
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

    @XmlElement
    public ApplianceMaintenanceMode getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(ApplianceMaintenanceMode maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    @XmlElement
    public ApplianceDiskEncryptionInfo getDiskEncryptionInfo() {
        return diskEncryptionInfo;
    }

    public void setDiskEncryptionInfo(ApplianceDiskEncryptionInfo diskEncryptionInfo) {
        this.diskEncryptionInfo = diskEncryptionInfo;
    }

    @XmlAttribute
    public String getErrorString() {
        // This is null after initialize, and within this class only setErrorString gives it a
        // value.
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    @XmlElement
    public ApplianceAllowSnapshotIncompleteVm getAllowSnapshotIncompleteVm() {
        return allowSnapshotIncompleteVm;
    }

    public void setAllowSnapshotIncompleteVm(ApplianceAllowSnapshotIncompleteVm config) {
        this.allowSnapshotIncompleteVm = config;
    }

    @XmlAttribute
    @Undocumented
    public boolean getEnableApm() {
        return enableApm;
    }

    public void setEnableApm(boolean enableApm) {
        this.enableApm = enableApm;
    }

    /**
     * JAXB writes a List<String> mapped to an attribute as one space-separated value, so ["a",
     * "b"] becomes "a b". An entry that contains a space would therefore not read back as the same
     * entry.
     */
    @XmlAttribute
    public List<String> getHttpsProtocols() {
        return httpsProtocols;
    }

    public void setHttpsProtocols(List<String> httpsProtocols) {
        this.httpsProtocols = httpsProtocols;
    }

    @XmlElement
    public ApplianceStagingAreaInfo getStagingArea() {
        return stagingArea;
    }

    public void setStagingArea(ApplianceStagingAreaInfo stagingArea) {
        this.stagingArea = stagingArea;
    }

    /**
     * JAXB names this element applianceUpgradeCommandInfo after the getter, not after the
     * upgradeCommandInfo field.
     */
    @XmlElement
    public ApplianceUpgradeCommandInfo getApplianceUpgradeCommandInfo() {
        return upgradeCommandInfo;
    }

    public void setApplianceUpgradeCommandInfo(ApplianceUpgradeCommandInfo upgradeCommandInfo) {
        this.upgradeCommandInfo = upgradeCommandInfo;
    }
}
