/*
 * Holds the XML-bound REST view of one VMstore. It carries network identity (IP address and
 * hostname), credentials, session status, appliance identifiers and details, datastore IDs, and
 * the ID of its pool. Apart from toString, which builds a one-line summary, every method is a
 * plain getter or setter over its own field.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.VmStoreCredentials;
import com.pelvemex.api.rest.v310.dto.domain.beans.VmstoreSessionStatusInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runtime material: A VMstore object.
 */
@XmlRootElement
public class VmStore extends ManagedEntity {

    @XmlAttribute
    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipaddress) {
        this.ipAddress = ipaddress;
    }

    @XmlAttribute
    public String getHostname() {
        return this.hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Undocumented
    public VmStoreCredentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(VmStoreCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * The field starts as true, and nothing in this class assigns it afterwards, so this returns
     * true for every instance.
     */
    @XmlAttribute
    public boolean getIncludeInCluster() {
        return includeInCluster;
    }

    @XmlElement
    public VmstoreSessionStatusInfo getSessionStatusInfo() {
        return sessionStatus;
    }

    public void setSessionStatusInfo(VmstoreSessionStatusInfo sessionStatusInfo) {
        this.sessionStatus = sessionStatusInfo;
    }

    @XmlAttribute
    public String getApplianceId() {
        return this.applianceId;
    }

    public void setApplianceId(String applianceId) {
        this.applianceId = applianceId;
    }

    /**
     * A list bound as an XML attribute is written as one space-separated value.
     */
    @XmlAttribute
    public List<String> getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(List<String> datastoreId) {
        this.datastoreId = datastoreId;
    }

    @XmlElement
    public ApplianceInfo getApplianceInfo() {
        return this.applianceInfo;
    }

    public void setApplianceInfo(ApplianceInfo applianceInfo) {
        this.applianceInfo = applianceInfo;
    }

    public String getVmstorePoolId() {
        return vmstorePoolId;
    }

    public void setVmstorePoolId(String vmstorePoolId) {
        this.vmstorePoolId = vmstorePoolId;
    }

    /**
     * Writes credentials as the username alone, or null when no credentials are set. The pool ID
     * and includeInCluster are left out, so two stores that differ only in those fields print the
     * same text.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ipAddress=").append(this.ipAddress)
                .append(", hostname=").append(this.hostname)
                .append(", credentials=").append(this.credentials == null ? null : this.credentials.getUsername())
                .append(", sessionStatus=").append(this.sessionStatus)
                .append(", applianceId=").append(this.applianceId)
                .append(", datastoreId=").append(this.datastoreId)
                .append(", applianceInfo=").append(this.applianceInfo)
                .toString();
    }

    private String ipAddress;
    private String hostname;
    private boolean includeInCluster = true;
    private VmStoreCredentials credentials;
    private VmstoreSessionStatusInfo sessionStatus;
    private String applianceId;
    private List<String> datastoreId;
    private ApplianceInfo applianceInfo;
    private String vmstorePoolId;
}
