package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents some component within the appliance.
 */
@XmlRootElement
public class ApplianceComponent extends PelvemexObject {

    /**
     * Types of components.
     */
    @XmlEnum(String.class)
    public enum ApplianceComponentType {
        CPU, MEMORY, FAN, POWER_SUPPLY, MISC, DOM, TEMPERATURE, IO_CARD, VOLTAGE, CABLE, SENSOR_CURRENT, SAS_PORT,
        CONTROLLER, DISK
    }

    /**
     * All three strings stay null until set, and null attributes are left out of the XML.
     */
    private String locator;
    private String status;
    private String description;

    private ApplianceComponentType type;

    /** Default constructor for JAXB */
    public ApplianceComponent() {
    }

    /**
     * @param type the type of the component
     */
    public ApplianceComponent(ApplianceComponentType type) {
        // Only type is set here. locator, status and description stay null.
        this.type = type;
    }

    /**
     * This replaces the inherited initialize() with one that does nothing, so no field gets a
     * default here.
     */
    @Override
    protected void initialize() {
    }

    /**
     * @return the locator
     */
    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    /**
     * @param locator the locator to set
     */
    public void setLocator(String locator) {
        this.locator = locator;
    }

    /**
     * @return the status
     */
    @XmlAttribute
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the description
     */
    @XmlAttribute
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the type
     */
    @XmlAttribute
    public ApplianceComponentType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(ApplianceComponentType type) {
        this.type = type;
    }

    /**
     * Fields print in the order locator, status, type, description. For example, new
     * ApplianceComponent(CPU) gives "ApplianceComponent [locator=null, status=null, type=CPU,
     * description=null]". ApplianceDisk does not override this, so disk fields are not printed.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("ApplianceComponent [");

        buf.append("locator=");
        buf.append(locator);
        buf.append(", status=");
        buf.append(status);
        buf.append(", type=");
        buf.append(type);
        buf.append(", description=");
        buf.append(description);

        buf.append("]");

        return buf.toString();
    }
}
