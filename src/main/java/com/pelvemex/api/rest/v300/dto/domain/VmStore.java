/*
 * Describes a storage appliance as a managed entity: its address, hostname, credentials, session
 * status, appliance id, datastore ids and appliance details. Plain values are written as XML
 * attributes and nested beans as elements, while the credentials getter has no JAXB annotation.
 * toString gives a short line of address, hostname and username only.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.domain.beans.VmStoreCredentials;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v300.dto.domain.beans.VmstoreSessionStatusInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VmStore extends ManagedEntity {

    private String ipAddress;

    private String hostname;

    /**
     * Starts true and no code here changes it, so every instance built by this class reports true.
     */
    private boolean includeInCluster = true;

    private VmStoreCredentials credentials;

    private VmstoreSessionStatusInfo sessionStatus;

    private String applianceId;

    private List<String> datastoreId;

    private ApplianceInfo applianceInfo;

    /**
     * @return the IP address of the VMstore
     */
    @XmlAttribute
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddr) {
        this.ipAddress = ipAddr;
    }

    /**
     * @return the hostname of the VMstore.
     */
    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Unlike the other getters, this one carries no JAXB annotation.
     */
    public VmStoreCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(VmStoreCredentials credentials) {
        this.credentials = credentials;
    }

    @XmlAttribute
    public boolean getIncludeInCluster() {
        return includeInCluster;
    }

    @Override
    public String toString() {
        // Stays null when there are no credentials, so the output then ends in "username:null"
        // instead of throwing.
        String binder = null;

        if (this.credentials != null) {
            binder = this.credentials.getUsername();
        }
        return "IpAddress:" + ipAddress + ", hostname:" + hostname + ", username:" + binder;
    }

    /**
     * JAXB names the element after the property, sessionStatusInfo, not after the field
     * sessionStatus.
     */
    @XmlElement
    public VmstoreSessionStatusInfo getSessionStatusInfo() {
        return sessionStatus;
    }

    public void setSessionStatusInfo(VmstoreSessionStatusInfo sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    /**
     * A List used as an XML attribute is written as one attribute whose values are separated by
     * whitespace.
     */
    @XmlAttribute
    public List<String> getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(List<String> datastoreId) {
        this.datastoreId = datastoreId;
    }

    @XmlAttribute
    public String getApplianceId() {
        return applianceId;
    }

    public void setApplianceId(String applianceId) {
        this.applianceId = applianceId;
    }

    @XmlElement
    public ApplianceInfo getApplianceInfo() {
        return applianceInfo;
    }

    public void setApplianceInfo(ApplianceInfo applianceInfo) {
        this.applianceInfo = applianceInfo;
    }
}
