/*
 * Carries one named property as strings for its value and default, plus a flag, and maps all four
 * to attributes of a single XML element through the getters, with setters for building or
 * unmarshalling it.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tunable system property, its value and default; isCustom when the value was set by hand.
 */
@XmlRootElement
public class SystemProperty extends PelvemexObject {

    private String name;
    private String value;
    private String defaultValue;
    /**
     * Stored as given: nothing here compares value with defaultValue, so the flag holds only what
     * setIsCustom last set, or false if it was never called.
     */
    private boolean isCustom;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlAttribute
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @XmlAttribute
    public boolean getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    @Override
    public String toString() {
        return "SystemProperty [name=" + name + ", value=" + value + ", defaultValue=" + defaultValue + ", isCustom=" + isCustom + "]";
    }
}
