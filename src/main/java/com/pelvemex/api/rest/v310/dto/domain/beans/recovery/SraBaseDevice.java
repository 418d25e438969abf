package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * What the source and the target devices of an SRA response share: the group id, the key and
 * name that SRM knows the device by, its access state and identity.
 */
@Undocumented
public abstract class SraBaseDevice {

    private String id;
    private String key;
    private String name;
    private String state;
    private SraDeviceIdentity identity;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "key")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "State")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @XmlElement(name = "Identity")
    public SraDeviceIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(SraDeviceIdentity identity) {
        this.identity = identity;
    }
}
