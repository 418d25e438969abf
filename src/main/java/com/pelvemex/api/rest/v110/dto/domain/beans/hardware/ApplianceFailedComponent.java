/*
 * Records a failed hardware component as three text attributes on a JAXB root element: component
 * type, serial number and description. Its toString lists all three.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A hardware component that reports a failure.
 */
@XmlRootElement
public class ApplianceFailedComponent extends PelvemexObject {

    /**
     * The component type is free text, not the ApplianceComponentType enum, so any value is
     * accepted.
     */
    private String componentType;
    private String serialNumber;
    private String description;

    @XmlAttribute
    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "ApplianceFailedComponent [componentType=" + componentType + ", serialNumber=" + serialNumber + ", description=" + description + "]";
    }
}
