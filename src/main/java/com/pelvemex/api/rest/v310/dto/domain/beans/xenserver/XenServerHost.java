/*
 * Holds the descriptive values of one host as a JAXB root element. Each field is plain and reaches
 * XML as an attribute through its annotated getter, and the setters store values without checks.
 * toString lists all seven fields in declaration order.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.xenserver;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A host of a XenServer pool.
 */
@XmlRootElement
public class XenServerHost extends PelvemexObject {

    private String uuid;
    private String name;
    private String hostName;
    private String hostIP;
    private String version;
    /**
     * Boxed, so a host whose flag was never set reads as null rather than false.
     */
    private Boolean isMaster;
    /**
     * Free text, since the setter accepts any string and there is no set of allowed values.
     */
    private String hostPingStatus;

    @XmlAttribute
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @XmlAttribute
    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute
    public Boolean getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(Boolean isMaster) {
        this.isMaster = isMaster;
    }

    @XmlAttribute
    public String getHostPingStatus() {
        return hostPingStatus;
    }

    public void setHostPingStatus(String hostPingStatus) {
        this.hostPingStatus = hostPingStatus;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, for example hostIP=null.
        return "XenServerHost [uuid=" + uuid + ", name=" + name + ", hostName=" + hostName + ", hostIP=" + hostIP + ", version=" + version + ", isMaster=" + isMaster + ", hostPingStatus=" + hostPingStatus + "]";
    }
}
