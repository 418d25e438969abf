/*
 * Holds one temperature sensor reading, with its locator, status, numeric value and unit, each
 * marshalled by JAXB as an attribute of the root element.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A temperature sensor reading.
 */
@XmlRootElement
public class Temperature extends PelvemexObject {

    private String locator;
    private String status;
    /**
     * The value is a primitive, so an unset reading is 0.0 and can't be told apart from a real
     * zero reading.
     */
    private double value;
    private String unit;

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
        // The value prints in Java double form, for example 42.0 rather than 42.
        return "Temperature [locator=" + locator + ", status=" + status + ", value=" + value + ", unit=" + unit + "]";
    }
}
