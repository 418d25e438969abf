/*
 * Describes one disk shelf for the REST layer: identity strings, status flags, capacity, and
 * nested lists of its components, I/O cards and disks. It is a plain JAXB bean with no logic of
 * its own. Scalar values become attributes, and each list entry becomes a repeated child element
 * named after its list. Values are stored exactly as set, so keeping activated, missing and status
 * consistent is left to whoever fills them in.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Pelvemex disk shelf.
 *
 */
@XmlRootElement
@Undocumented
public class Shelf extends PelvemexObject {
    /**
     * Shelf logical identifier.
     */
    private String logicalId;
    /**
     * Enclosure identifier.
     */
    private String enclosureId;
    /**
     * Shelf serial number.
     */
    private String serialNumber;
    /**
     * Shelf model name.
     */
    private String modelName;
    /**
     * Shelf status.
     */
    private String status;
    /**
     * Indicate whether shelf is active.
     */
    private boolean activated;
    /**
     * Shelf components.
     */
    private List<ApplianceComponent> components;
    /**
     * Shelf I/O cards.
     */
    private List<ShelfIoCard> ioCards;
    /**
     * Shelf disks.
     */
    private List<ApplianceDisk> disks;
    /**
     * Indicate whether shelf is missing.
     */
    private boolean missing;
    /**
     * shelf physical capacity in GiB
     */
    private Double physicalCapacityGiB;

    /**
     * Every string attribute here is optional; a null value is simply not written.
     */
    @XmlAttribute
    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    @XmlAttribute
    public String getEnclosureId() {
        return enclosureId;
    }

    public void setEnclosureId(String enclosureId) {
        this.enclosureId = enclosureId;
    }

    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @XmlAttribute
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @XmlAttribute
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The boolean getters use the is prefix, so JAXB names the attributes activated and missing;
     * both default to false when never set.
     */
    @XmlAttribute
    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list show up
     * here; a null list writes no components elements.
     */
    @XmlElement(name = "components")
    public List<ApplianceComponent> getComponents() {
        return components;
    }

    public void setComponents(List<ApplianceComponent> components) {
        this.components = components;
    }

    /**
     * Each ShelfIoCard carries its own cables and ports, so those nest one level deeper inside
     * each ioCards element.
     */
    @XmlElement(name = "ioCards")
    public List<ShelfIoCard> getIoCards() {
        return ioCards;
    }

    public void setIoCards(List<ShelfIoCard> ioCards) {
        this.ioCards = ioCards;
    }

    @XmlElement(name = "disks")
    public List<ApplianceDisk> getDisks() {
        return disks;
    }

    public void setDisks(List<ApplianceDisk> disks) {
        this.disks = disks;
    }

    @XmlAttribute
    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * A boxed Double; when it is null the physicalCapacityGiB attribute is left out.
     */
    @XmlAttribute
    public Double getPhysicalCapacityGiB() {
        return physicalCapacityGiB;
    }

    public void setPhysicalCapacityGiB(Double physicalCapacityGiB) {
        this.physicalCapacityGiB = physicalCapacityGiB;
    }
}
