/*
 * Wraps one string as a JAXB root element, with the value carried in the string attribute. The
 * no-argument constructor leaves the value null and lets unmarshalling create instances.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a string.
 * 
 */
@XmlRootElement
@Undocumented
public class PelvemexString extends PelvemexObject {
    private String string;

    public PelvemexString() {
    }

    public PelvemexString(String string) {
        this.string = string;
    }

    @XmlAttribute
    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
