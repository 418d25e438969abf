/*
 * Describes one network address of the appliance for one service type, as a JAXB type whose fields
 * are written as XML attributes. Instances come from the no-argument constructor or the
 * six-argument one; neither sets the bond or the jumbo-frame flag. isValid checks that the
 * required fields are present, and toString prints every field for diagnostics.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceIp extends PelvemexObject {

    /**
     * Service type names meant for serviceType; static fields are not mapped by JAXB, so they
     * never appear in the XML.
     */
    public static String ADMIN_SERVICE = "admin";
    public static String DATA_SERVICE = "data";
    public static String REPL_SERVICE = "repl";

    private String serviceType = null;
    private String hostname = null;
    private String ip = null;
    private String netmask = null;
    private String gateway = null;
    /**
     * Only the no-argument constructor keeps this "untagged" default; the six-argument constructor
     * overwrites it with whatever it is passed, including null.
     */
    private String vlanId = "untagged";
    private String networkBond;// this is associated network bond name a user can select from
    /**
     * Defaults to false and is set by neither constructor, only by its setter.
     */
    private boolean isJumboFrameEnabled;

    public ApplianceIp() {

    }

    public ApplianceIp(String serviceType, String hostname, String ip,
            String netmask, String gateway, String vlanId) {
        this.serviceType = serviceType;
        this.hostname = hostname;
        this.ip = ip;
        this.netmask = netmask;
        this.gateway = gateway;
        this.vlanId = vlanId;
    }

    @XmlTransient
    public boolean isValid() {
        // Needs serviceType, hostname, ip, netmask and vlanId all non-null and non-empty; gateway,
        // networkBond and the jumbo flag are not checked. For example, a null gateway with the
        // other five set gives true, while hostname "" gives false. isEmpty tests length only, so
        // " " passes.
        if (serviceType != null && !serviceType.isEmpty() && hostname != null
                && !hostname.isEmpty() && ip != null && !ip.isEmpty()
                && netmask != null && !netmask.isEmpty() && vlanId != null
                && !vlanId.isEmpty()) {
            return true;
        }
        return false;
    }

    @XmlAttribute
    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @XmlAttribute
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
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

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    @XmlAttribute
    public String getNetworkBond() {
        return networkBond;
    }

    public void setNetworkBond(String associatedNetBond) {
        this.networkBond = associatedNetBond;
    }

    /**
     * The "get" prefix on a boolean getter makes the attribute name isJumboFrameEnabled.
     */
    @XmlAttribute
    public boolean getIsJumboFrameEnabled() {
        return isJumboFrameEnabled;
    }

    public void setIsJumboFrameEnabled(boolean jumboFrameEnabled) {
        this.isJumboFrameEnabled = jumboFrameEnabled;
    }

    @Override
    public String toString() {
        return "ApplianceIp [serviceType=" + serviceType + ", hostname=" + hostname +
                ", ip=" + ip + ", netmask=" + netmask + ", gateway=" + gateway + ", vlanId=" +
                vlanId + ", networkBond=" + networkBond + ", isJumboFrameEnabled=" +
                isJumboFrameEnabled + "]";
    }
}
