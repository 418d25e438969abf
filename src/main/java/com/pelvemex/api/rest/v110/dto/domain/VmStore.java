/*
 * Models a VM store as a JAXB root element that adds an address, a hostname, a cluster flag and a
 * nested credentials bean to ManagedEntity; the address, hostname and flag are written as XML
 * attributes.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.domain.beans.VmStoreCredentials;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VmStore extends ManagedEntity {

    private String ipAddress;
    private String hostname;
    /**
     * Starts as true for every new instance; this class has a getter for it but no setter.
     */
    private boolean includeInCluster = true;
    private VmStoreCredentials credentials;

    @XmlAttribute
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public VmStoreCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(VmStoreCredentials credentials) {
        this.credentials = credentials;
    }

    @XmlAttribute
    public boolean getIncludeInCluster() {
        return this.includeInCluster;
    }

    @Override
    public String toString() {
        // Reads only the username from the credentials, so the summary shows "username:null" when
        // no credentials are set and never includes other credential fields.
        String userName = null;
        if (credentials != null) {
            userName = credentials.getUsername();
        }
        return "IpAddress:" + ipAddress + ", hostname:" + hostname + ", username:" + userName;
    }
}
