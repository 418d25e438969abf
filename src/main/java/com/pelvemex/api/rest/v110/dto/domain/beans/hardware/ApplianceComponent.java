/*
 * Describes one hardware component of the appliance by locator, status and type, together with a
 * list of its temperature readings. JAXB binds the three scalar fields as attributes and the
 * readings as repeated elements. The no-argument constructor is for JAXB, while the typed
 * constructor sets only the type and leaves locator and status null.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents some component within the appliance, with the temperatures it reports.
 */
@XmlRootElement
public class ApplianceComponent extends PelvemexObject {

    /**
     * Types of components.
     */
    @XmlEnum(String.class)
    public enum ApplianceComponentType {
        /**
         * With no XmlEnumValue, each constant is marshalled by its name, so POWER_SUPPLY appears
         * as the text POWER_SUPPLY.
         */
        CPU, MEMORY, FAN, POWER_SUPPLY, MISC
    }

    private String locator;
    private String status;
    private ApplianceComponentType type;
    /**
     * Starts as an empty list, so a new component reports no temperatures rather than null until
     * setTemperatures replaces the list.
     */
    private List<Temperature> temperatures = new ArrayList<Temperature>();

    /** Default constructor for JAXB */
    public ApplianceComponent() {
    }

    public ApplianceComponent(ApplianceComponentType type) {
        this.type = type;
    }

    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @XmlAttribute
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlAttribute
    public ApplianceComponentType getType() {
        return type;
    }

    public void setType(ApplianceComponentType type) {
        this.type = type;
    }

    @XmlElement
    public List<Temperature> getTemperatures() {
        return temperatures;
    }

    /**
     * Stores the caller's list itself, so a null argument makes getTemperatures return null.
     */
    public void setTemperatures(List<Temperature> temperatures) {
        this.temperatures = temperatures;
    }

    @Override
    public String toString() {
        return "ApplianceComponent [locator=" + locator + ", status=" + status + ", type=" + type + ", temperatures="
                + temperatures + "]";
    }
}
