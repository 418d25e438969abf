/*
 * Describes a hypervisor server by vendor, type, version and IP address, marshalled as an XML root
 * element with each value as an attribute.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents any form of virtual machine server.
 *
 */
@XmlRootElement
public class Hypervisor extends ManagedEntity {

    public static enum HypervisorVendor {
        VMWARE, CITRIX, MICROSOFT
    }

    public static enum HypervisorType {
        VCENTER
    }

    public static enum HypervisorVersion {
        VER_4_x,
        VER_5_x
    }

    private HypervisorVendor  vendor;
    private HypervisorType    type;
    private HypervisorVersion version;
    private String            ip;

    public Hypervisor() {
    }

    /**
     * Sets the fields directly without calling trackLastUpdate, unlike setVersion and setIp;
     * vendor and type can be set only here.
     */
    public Hypervisor(String ip, String vid, HypervisorVendor v, HypervisorType t, HypervisorVersion ver) {
        this.ip = ip;
        this.vendor = v;
        this.type = t;
        this.version = ver;
    }

    public Hypervisor(Uuid u) {
        super(u);
    }

    @XmlAttribute
    public final HypervisorVendor getVendor() {
        return vendor;
    }

    /**
     * JAXB names this attribute hypervisorType after the getter, not type after the field.
     */
    @XmlAttribute
    public final HypervisorType getHypervisorType() {
        return type;
    }

    @XmlAttribute
    public final HypervisorVersion getVersion() {
        return version;
    }

    @XmlAttribute
    public final String getIp() {
        return ip;
    }

    /**
     * Records the change through trackLastUpdate after the new value is stored.
     */
    public final void setVersion(HypervisorVersion hVersion) {
        this.version = hVersion;
        trackLastUpdate();
    }

    public final void setIp(String ip) {
        this.ip = ip;
        trackLastUpdate();
    }

}
