package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Appliance specific information.
 *
 */

@XmlRootElement

public class ApplianceInfo extends PelvemexObject {

    /**
     * Appliance serial number.
     */
    private String serialNumber;

    /**
     * Model name.
     */
    private String modelName;

    /**
     * Version number of the operating system.
     */
    private String osVersion;

    /**
     * Indicates whether an appliance is provisioned.
     */
    private Boolean isOutOfBoxCompleted = null;

    /**
     * Indicates whether the appliance is all-flash.
     */
    private Boolean isAllFlash;

    /**
     * Raw capacity of the appliance in GiB.
     */
    private Double currentCapacityGiB;

    /**
     * Indicates whether the appliance supports capacity expansion.
     */
    private Boolean expansionSupported;

    /**
     * Indicates whether the appliance is expandable.
     */
    private Boolean isExpandable;

    /**
     * Indicates whether appliance admin password needs to be resynced.
     */
    private boolean isAdminPasswordSyncRequired;

    /**
     * Capacity expansion records.
     */
    private List<CapacityExpansionRecord> expansionHistory;

    /**
     * Product Id.
     */
    private String productId;
    
    /**
     * Filesystem Id.
     */
    private String filesystemId;

    /**
     * Indicates whether disk encryption with FIPS algorithm is enabled.
     */
    private boolean isFipsEncryptionEnabled;
    
    
    /**
     * @return Appliance serial number.
     */
    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return Model name.
     */
    @XmlAttribute
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * @return Version number of the operating system.
     */
    @XmlAttribute
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @return Indicates whether an appliance is provisioned.
     */
    @XmlAttribute(name = "outOfBoxCompleted")
    public Boolean isOutOfBoxCompleted() {
        // The attribute name is fixed as outOfBoxCompleted, so renaming this method does not
        // change it. The field starts null, and a null attribute is left out, so "not known"
        // differs from false.
        return isOutOfBoxCompleted;
    }

    public void setOutOfBoxCompleted(Boolean isOutOfBoxCompleted) {
        this.isOutOfBoxCompleted = isOutOfBoxCompleted;
    }

    /**
     * @return Indicates whether the appliance is all-flash.
     */
    @XmlAttribute
    public Boolean getIsAllFlash() {
        // Boxed Boolean and Double properties stay null until set, and JAXB omits null attributes,
        // so an absent value and false are not the same here.
        return isAllFlash;
    }

    public void setIsAllFlash(Boolean isAllFlash) {
        this.isAllFlash = isAllFlash;
    }

    /**
     * @return Raw capacity of the appliance in GiB.
     */
    @XmlAttribute
    public Double getCurrentCapacityGiB() {
        // Counted in GiB of 1024^3 bytes: 2048.0 means 2 TiB, or 2,199,023,255,552 bytes.
        return currentCapacityGiB;
    }

    public void setCurrentCapacityGiB(Double currentCapacityGiB) {
        this.currentCapacityGiB = currentCapacityGiB;
    }

    /**
     * @return Indicates whether the appliance supports capacity expansion.
     */
    @XmlAttribute
    public Boolean getExpansionSupported() {
        return expansionSupported;
    }

    public void setExpansionSupported(Boolean expansionSupported) {
        this.expansionSupported = expansionSupported;
    }

    /**
     * @return Indicates whether the appliance is expandable.
     */
    @XmlAttribute
    public Boolean getIsExpandable() {
        return isExpandable;
    }

    /**
     * The setter is named setExpandable while the getter is getIsExpandable; code that sets this
     * value calls setExpandable.
     */
    public void setExpandable(Boolean expandable) {
        isExpandable = expandable;
    }

    /**
     * @return Indicates admin password needs to be resynced.
     */
    @XmlAttribute
    public boolean getIsAdminPasswordSyncRequired() {
        // Primitive, unlike the Boolean flags above: always marshalled, and false when never set.
        return isAdminPasswordSyncRequired;
    }

    public void setIsAdminPasswordSyncRequired(boolean isAdminPasswordSyncRequired) {
        this.isAdminPasswordSyncRequired = isAdminPasswordSyncRequired;
    }

    /**
     * @return Capacity expansion records.
     */
    @XmlElement(name = "expansionHistory")
    public List<CapacityExpansionRecord> getExpansionHistory() {
        // No default list here, so this stays null until set; each record is marshalled as its own
        // expansionHistory element.
        return expansionHistory;
    }

    public void setExpansionHistory(List<CapacityExpansionRecord> expansionHistory) {
        this.expansionHistory = expansionHistory;
    }

    /**
     * @return Filesystem Id for the appliance.
     */
    @XmlAttribute
    @Undocumented
    public String getFilesystemId() {
        // Marked Undocumented, yet still an XmlAttribute, so it is marshalled with the other
        // attributes.
        return filesystemId;
    }

    /**
     * @return Product Id for the appliance.
     * 
     */
    @XmlAttribute
    @Undocumented
    public String getProductId() {
        return productId;
    }
    
    public void setFilesystemId(String filesystemId) {
        this.filesystemId = filesystemId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    /**
     * @return Indicates whether disk encryption with FIPS algorithm is enabled.
     */
    @XmlAttribute
	public boolean getIsFipsEncryptionEnabled() {
		// Separate from the flag of the same name in ApplianceDiskEncryptionInfo; nothing in this
		// class keeps the two in step.
		return isFipsEncryptionEnabled;
	}

	public void setIsFipsEncryptionEnabled(boolean isFipsEncryptionEnabled) {
		this.isFipsEncryptionEnabled = isFipsEncryptionEnabled;
	}

}
