package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Appliance IPMI settings.
 *
 */
@XmlRootElement
public class ApplianceIpmi extends PelvemexObject {

    /**
     * True if IPMI should be enabled, else false.
     */
    private boolean isEnabled = false;

    /**
     * Username for IPMI. If IPMI is enabled, username must be specified.
     */
    private String username;

    /**
     * Password for IPMI. If IPMI is enabled, password must be specified.
     */
    @AuditLogExclude
    private String password;

    /**
     * Primary IP address associated with IPMI.
     */
    private String ipA;

    /**
     * Secondary IP address associated with IPMI for partner node.
     */
    private String ipB;

    /**
     * Subnet mask associated with IPMI.
     */
    private String netmask;

    /**
     * Gateway IP address associated with IPMI.
     */
    private String gateway;

    /**
     * Associated VLAN ID for IPMI IP address.
     */
    private String vlanId;

    /**
     * @return True if IPMI should be enabled, else false.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        // Starts false, so unmarshalling a request without this attribute leaves IPMI marked
        // disabled.
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * @return Username for IPMI. If IPMI is enabled, username must be specified.
     */
    @XmlAttribute
    public String getUsername() {
        // The rule that username and password are needed when IPMI is enabled is not checked in
        // this class; it only stores the values.
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return Password for IPMI. If IPMI is enabled, password must be specified.
     */
    @XmlAttribute
    public String getPassword() {
        // Kept out of the audit log, but this getter still marshals it as an attribute.
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Primary IP address associated with IPMI.
     */
    @XmlAttribute
    public String getIpA() {
        return ipA;
    }

    public void setIpA(String ipA) {
        this.ipA = ipA;
    }

    /**
     * @return Secondary IP address associated with IPMI for partner node.
     */
    @XmlAttribute
    public String getIpB() {
        return ipB;
    }

    public void setIpB(String ipB) {
        this.ipB = ipB;
    }

    /**
     * @return Subnet mask associated with IPMI.
     */
    @XmlAttribute
    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    /**
     * @return Gateway IP address associated with IPMI.
     */
    @XmlAttribute
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * @return Associated VLAN ID for IPMI IP address.
     */
    @XmlAttribute
    public String getVlanId() {
        // No default, unlike ApplianceIp whose vlanId starts as "untagged"; it stays null until
        // set.
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

}
