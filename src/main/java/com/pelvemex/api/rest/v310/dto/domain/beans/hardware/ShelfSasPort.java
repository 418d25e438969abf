/*
 * Describes a SAS port as an ApplianceComponent preset to the SAS_PORT type, with its address,
 * maximum speed and current speed as XML attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An appliance SAS port.
 *
 */
@XmlRootElement
@Undocumented
public class ShelfSasPort extends ApplianceComponent {
    /**
     * Port address.
     */
    private String address;
    /**
     * Maximum speed of port.
     */
    private int maxSpeed;
    /**
     * Current speed of port.
     */
    private int speed;

    public ShelfSasPort() {
        setType(ApplianceComponentType.SAS_PORT);
    }

    /**
     * Presets the type, then sets the inherited locator and status; the address stays null and
     * both speeds stay 0.
     */
    public ShelfSasPort(String locator, String status) {
        setType(ApplianceComponentType.SAS_PORT);
        setLocator(locator);
        setStatus(status);
    }

    @XmlAttribute
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Speeds are ints that default to 0; no unit or bound is enforced, so speed may exceed
     * maxSpeed.
     */
    @XmlAttribute
    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @XmlAttribute
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
