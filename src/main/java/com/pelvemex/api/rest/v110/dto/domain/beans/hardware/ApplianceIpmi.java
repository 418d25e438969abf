/*
 * Carries IPMI settings as a root XML element, with every value, the password included, written as
 * an attribute. The enabled flag starts false. The credentials and the network fields ipA, ipB,
 * netmask, gateway and vlanId are plain strings, stored without validation and left out of the XML
 * while null.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the ipmi information.
 */
@XmlRootElement
public class ApplianceIpmi extends PelvemexObject {

    private boolean isEnabled = false;
    private String username;
    private String password;
    private String ipA;
    private String ipB;
    private String netmask;
    private String gateway;
    private String vlanId;

    public ApplianceIpmi() {
    }

    /**
     * The getIs prefix makes the attribute name isEnabled, and setIsEnabled must keep the same
     * name for JAXB to read the value back.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean value) {
        this.isEnabled = value;
    }

    @XmlAttribute
    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @XmlAttribute
    public String getIpA() {
        return ipA;
    }

    public void setIpA(String ipA) {
        this.ipA = ipA;
    }

    @XmlAttribute
    public String getIpB() {
        return ipB;
    }

    public void setIpB(String ipB) {
        this.ipB = ipB;
    }

    @XmlAttribute
    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    @XmlAttribute
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @XmlAttribute
    public String getVlanId() {
        return vlanId;
    }

    /**
     * vlanId is a string, so no numeric range is enforced here, and an empty string is written as
     * an empty attribute.
     */
    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }
}
