package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Appliance IP address settings.
 *
 */
@XmlType
public class ApplianceIp extends PelvemexObject{
	
	/**
	 * The serviceType field comment lists these three values, but isValid does not check for them;
	 * it only requires serviceType to be non-empty.
	 */
	public static String ADMIN_SERVICE = "admin";
	public static String DATA_SERVICE = "data";
	public static String REPL_SERVICE = "repl";

	private String serviceType = null;//admin, data or repl
	private String hostname = null;
	private String ip = null;
	private String netmask = null;
	private String gateway = null;
	/**
	 * Defaults to "untagged", so an object built with the no-argument constructor passes the
	 * vlanId check in isValid; the six-argument constructor overwrites it, and a null vlanId
	 * passed there fails isValid.
	 */
	private String vlanId = "untagged";
	private String networkBond;
	private boolean isJumboFrameEnabled;
        private String syncReplSubmount;
	
	public ApplianceIp() {
		super();
	}
	
	/**
	 * networkBond, isJumboFrameEnabled and syncReplSubmount are not set here; they stay null,
	 * false and null.
	 */
	public ApplianceIp(String serviceType, String hostname, String ip, String netmask, String gateway, String vlanId) {
		this.serviceType = serviceType;
		this.hostname = hostname;
		this.ip = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		this.vlanId = vlanId;
	}
	
	/**
	 * Check that all required fields are filled; the gateway is not required.
	 * @return true or false accordingly
	 */
	@XmlTransient
	public boolean isValid() {
		// XmlTransient keeps this boolean getter from being marshalled as a "valid" attribute.
		// gateway, networkBond and syncReplSubmount are not checked. isEmpty rejects only
		// zero-length strings, so a whitespace-only hostname counts as filled.
		return ( (this.serviceType!=null && !this.serviceType.isEmpty()) && 
					(hostname!=null && !hostname.isEmpty()) &&
					(ip!=null && !ip.isEmpty()) &&
					(netmask!=null && !netmask.isEmpty()) &&
					(vlanId!=null && !vlanId.isEmpty()) 
				);
	}

	/**
	 * Service type supported.
	 * admin or data or repl.
	 * @return String
	 */
	@XmlAttribute
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Hostname to be given to the service.
	 * @return String
	 */
	@XmlAttribute
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * IP address to be assigned to the service.
	 * @return String
	 */
	@XmlAttribute
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Subnet mask for the IP address.
	 * @return String
	 */
	@XmlAttribute
	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	/**
	 * Gateway for the IP address.
	 * @return String
	 */
	@XmlAttribute
	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * VLAN identifier for the service.
	 * @return String
	 */
	@XmlAttribute
	public String getVlanId() {
		return vlanId;
	}

	public void setVlanId(String vlanId) {
		this.vlanId = vlanId;
	}
	
	/**
	 * Get the Associated NetworkBond for the Admin/Data Service.
	 * @return String
	 */
	@XmlAttribute
	public String getNetworkBond() {
	    return networkBond;
	}
	
	public void setNetworkBond(final String associatedNetBond) {
	    this.networkBond = associatedNetBond;
	}

    /**
     * Returns if JumboFrame support is enabled for the service. 
     * @return boolean true/false
     */
	@XmlAttribute
    public boolean getIsJumboFrameEnabled() {
        // JAXB takes the attribute name isJumboFrameEnabled from this getter's name; false when
        // never set.
        return isJumboFrameEnabled;
    }

	/**
	 * Sets the Jumbo frame support for the service. 
	 * @param jumboFrameEnabled true/false 
	 */
    public void setIsJumboFrameEnabled(boolean jumboFrameEnabled) {
        isJumboFrameEnabled = jumboFrameEnabled;
    }

    /**
     * Returns the submount to be used for Synchronous Snapshot Replication
     * @return String
     */
    @XmlAttribute
    public String getSyncReplSubmount() {
	return syncReplSubmount;
    }

    /**
     * Set the submount to be used for Synchronous Snapshot Replication
     * @param syncReplSubmount
     */
    public void setSyncReplSubmount(final String syncReplSubmount) {
	this.syncReplSubmount = syncReplSubmount;
    }

    @Override
    public String toString() {
        return "ApplianceIp [serviceType=" + serviceType + ", hostname=" + hostname + ", ip=" + ip + ", netmask="
                + netmask + ", gateway=" + gateway + ", vlanId=" + vlanId + ", networkBond=" + networkBond
                + ", isJumboFrameEnabled=" + isJumboFrameEnabled + ", syncReplSubmount=" + syncReplSubmount + "]";
    }
	
	
}
