/*
 * Describes one port of a controller network bond as a JAXB type whose values are all XML
 * attributes. Speed and maximum speed are plain integers whose units are held in separate strings,
 * so each number must be read together with its unit. The bean stores whatever it is given and
 * checks nothing.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean containing information about a controller network bond port.
 */
@XmlType
public class ApplianceControllerNetworkBondPort extends PelvemexObject {

    private String locator;
    /**
     * Primitive ints default to 0 and are always written, so an unset speed reads as 0 rather than
     * being absent. The string fields are left out while null.
     */
    private int maxSpeed;
    private String maxUnit;
    /**
     * speed pairs with unit just as maxSpeed pairs with maxUnit, so changing one without the other
     * leaves a mismatched value.
     */
    private int speed;
    private String unit;
    private String status;
    private String role;
    private String carrier;
    private String duplex;

    public ApplianceControllerNetworkBondPort() {
    }

    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @XmlAttribute
    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @XmlAttribute
    public String getMaxUnit() {
        return maxUnit;
    }

    public void setMaxUnit(String maxUnit) {
        this.maxUnit = maxUnit;
    }

    @XmlAttribute
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @XmlAttribute
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @XmlAttribute
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlAttribute
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @XmlAttribute
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @XmlAttribute
    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }
}
