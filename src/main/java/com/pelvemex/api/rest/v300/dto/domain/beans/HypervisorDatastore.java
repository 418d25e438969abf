/*
 * Holds one hypervisor datastore's identity, addressing and mount details as a JAXB bean. Each
 * getter is marked @XmlAttribute, so every property is written as an attribute of a single XML
 * root element. Values pass through the plain getters and setters with no checks or derived
 * values.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A hypervisor's datastore that mounts this VMstore.
 */
@XmlRootElement
public class HypervisorDatastore extends PelvemexObject {

    private String id;
    private String displayName;
    private String hostname;
    private String ipAddress;
    private String mountDirectory;
    /**
     * Defaults to false when never set. The getter is named getIsPreferred, so the bean property
     * is called isPreferred rather than preferred.
     */
    private boolean isPreferred;
    private HypervisorType hypervisorType;

    /**
     * JAXB uses this no-argument constructor when reading XML, so every String field starts as
     * null and isPreferred starts as false.
     */
    public HypervisorDatastore() {
    }

    public HypervisorDatastore(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @XmlAttribute
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @XmlAttribute
    public String getMountDirectory() {
        return mountDirectory;
    }

    public void setMountDirectory(String mountDirectory) {
        this.mountDirectory = mountDirectory;
    }

    @XmlAttribute
    public boolean getIsPreferred() {
        return isPreferred;
    }

    public void setIsPreferred(boolean isPreferred) {
        this.isPreferred = isPreferred;
    }

    @XmlAttribute
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order, and an unset field prints as null.
        return "HypervisorDatastore [id=" + id + ", displayName=" + displayName + ", hostname=" + hostname + ", ipAddress=" + ipAddress + ", mountDirectory=" + mountDirectory + ", isPreferred=" + isPreferred + ", hypervisorType=" + hypervisorType + "]";
    }
}
