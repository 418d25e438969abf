/*
 * Holds the attributes of one port within a network bond for XML binding. Speeds are plain ints,
 * each paired with a separate unit string, and the class does no conversion between units.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceControllerNetworkBondPort extends PelvemexObject {
    private String locator;
    /**
     * maxSpeed is read together with maxUnit, and speed together with unit. Both ints default to 0
     * until set, and nothing checks that the two speeds share a unit.
     */
    private int maxSpeed;
    private String maxUnit;
    private int speed;
    private String unit;
    private String status;
    private String role;
    /**
     * carrier, duplex, status and role are free-form strings stored exactly as given, with no
     * validation or normalisation.
     */
    private String carrier;
    private String duplex;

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
