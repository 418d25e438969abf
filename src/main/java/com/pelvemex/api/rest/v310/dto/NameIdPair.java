/*
 * Pairs a name with an id string as a JAXB root element. The empty constructor and the setters
 * serve the binder, and both properties map to XML attributes rather than child elements.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A name with the id it stands for.
 */
@XmlRootElement
public class NameIdPair extends PelvemexObject {

    private String name;
    private String id;

    public NameIdPair() {
    }

    public NameIdPair(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Neither field is checked, so a pair built with nulls prints as "name=null, id=null".
     */
    @Override
    public String toString() {
        return "NameIdPair [name=" + name + ", id=" + id + "]";
    }
}
