package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A wrapper class for capturing hypervisor info within other resource
 * containers.
 */
@XmlType
public class Hypervisor extends ManagedEntity {

    public enum HypervisorVendor {
        VMWARE, CITRIX, MICROSOFT
    }

    public enum HypervisorType {
        VCENTER
    }

    /**
     * Enumeration of hypervisor versions.
     */
    public enum HypervisorVersion {
        VER_4_x, VER_5_x
    }

    private String ip;
    private HypervisorVendor vendor;
    private HypervisorType type;
    private HypervisorVersion version;

    /**
     * No argument constructor.
     */
    public Hypervisor() {
    }

    /**
     * @param ip - ip address for hypervisor
     * @param vid - vendor id, not stored
     * @param v - vendor
     * @param t - type
     * @param ver - version
     */
    public Hypervisor(String ip, String vid, HypervisorVendor v, HypervisorType t,
            HypervisorVersion ver) {
        // vid is accepted but dropped; only ip, vendor, type and version are kept, and this path
        // does not call trackLastUpdate.
        this.ip = ip;
        this.vendor = v;
        this.type = t;
        this.version = ver;
    }

    /**
     * @param u uuid of this hypervisor
     */
    public Hypervisor(Uuid u) {
        // Leaves ip, vendor, type and version null. vendor and type have no setters, so they stay
        // null for an instance built this way.
        super(u);
    }

    /**
     * @return the vendor
     */
    @XmlAttribute
    public final HypervisorVendor getVendor() {
        return vendor;
    }

    /**
     * @return the type
     */
    @XmlAttribute
    public final HypervisorType getHypervisorType() {
        // Exposed as "hypervisorType", named after the getter, although the field is called type.
        return type;
    }

    /**
     * @return the hypervisor version
     */
    @XmlAttribute
    public final HypervisorVersion getVersion() {
        return this.version;
    }

    /**
     * @return the hypervisor ip address
     */
    @XmlAttribute
    public final String getIp() {
        return this.ip;
    }

    /**
     * @param hVersion the version to set
     */
    public final void setVersion(HypervisorVersion hVersion) {
        this.version = hVersion;
        // Only changes to version and ip are recorded through trackLastUpdate; vendor and type can
        // be set only by the constructor.
        trackLastUpdate();
    }

    /**
     * @param ip the ip address to set
     */
    public final void setIp(String ip) {
        this.ip = ip;
        trackLastUpdate();
    }

}
