/*
 * Specializes ApplianceComponent with a numeric reading and a unit, and both constructors fix the
 * component type to TEMPERATURE.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A temperature sensor of the appliance: a component of type TEMPERATURE with its reading.
 */
@XmlRootElement
public class Temperature extends ApplianceComponent {

    private double value;
    private String unit;

    public Temperature() {
        super(ApplianceComponentType.TEMPERATURE);
    }

    /**
     * Sets the type first through super, then sets locator, status and description through
     * inherited setters; value stays 0.0 and unit stays null until set.
     */
    public Temperature(String locator, String status, String description) {
        super(ApplianceComponentType.TEMPERATURE);
        setLocator(locator);
        setStatus(status);
        setDescription(description);
    }

    @XmlAttribute
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @XmlAttribute
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Wraps the parent's text, so the output shows both the inherited fields and the reading.
        return "Temperature [" + super.toString() + ", value=" + value + ", unit=" + unit + "]";
    }
}
