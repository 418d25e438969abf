package com.pelvemex.api.rest.vcommon.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents generic base object
 *
 */
@XmlType
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "typeId")
public abstract class PelvemexObject implements TypedEntity {

    protected String typeId;

    public PelvemexObject() {
        initialize();
    }

    protected void initialize() {
        this.typeId = this.getClass().getName();
    }

    // Ignores the given value; typeId is always derived from the class.
    public void setTypeId(String type) {
    }

    // Gets the double value, or zero or another default value if its null.
    protected double getDoublePrimitive(Double d, double defaultValue) {
        double result = defaultValue;
        if (d != null) {
            result = d;
        }
        return result;
    }

    // Gets the double value, or zero if its null.
    protected double getDoublePrimitive(Double d) {
        return getDoublePrimitive(d, 0.0);
    }
}
