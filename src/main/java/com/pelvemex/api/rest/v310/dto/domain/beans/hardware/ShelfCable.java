/*
 * Describes a shelf cable as an ApplianceComponent preset to the CABLE type, adding vendor, part
 * number, serial number and revision as XML attributes. Both constructors set the type first, so
 * no instance is built without it.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An appliance cable.
 *
 */
@XmlRootElement
@Undocumented
public class ShelfCable extends ApplianceComponent {
    /**
     * Vendor name.
     */
    private String vendorName;
    /**
     * Part number.
     */
    private String partNumber;
    /**
     * Serial number.
     */
    private String serialNumber;
    /**
     * Revision.
     */
    private String revision;

    public ShelfCable() {
        setType(ApplianceComponentType.CABLE);
    }

    /**
     * Sets the type and then the inherited locator, status and description; the cable-specific
     * fields stay null until their setters run.
     */
    public ShelfCable(String locator, String status, String description) {
        setType(ApplianceComponentType.CABLE);
        setLocator(locator);
        setStatus(status);
        setDescription(description);
    }

    /**
     * No getter pairs with setName, so vendorName is the only attribute that value appears under.
     */
    @XmlAttribute
    public String getVendorName() {
        return vendorName;
    }

    // Stores the given value as the vendor name
    public void setName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * setName and this setter write the same field, so whichever runs last decides the vendor
     * name.
     */
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @XmlAttribute
    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @XmlAttribute
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
