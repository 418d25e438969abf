/*
 * Holds one string key and its string value as a JAXB root element. The empty constructor and the
 * setters let the binder fill it, and both properties are written as XML attributes rather than
 * child elements.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A key with its value.
 */
@XmlRootElement
public class KeyValuePair extends PelvemexObject {

    private String key;
    private String value;

    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Neither field is checked, so null fields print as the text "null".
     */
    @Override
    public String toString() {
        return "KeyValuePair [key=" + key + ", value=" + value + "]";
    }
}
