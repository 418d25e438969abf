/*
 * Holds a peer's address, port and key as three strings written as XML attributes. It is an
 * XmlType rather than a root element, so it is written only inside another object or through a
 * subclass such as QuorumServerInfo.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Address, port and key to connect to a peer.
 */
@XmlType
public class EndPointInfo extends PelvemexObject {

    private String ipAddress;
    /**
     * Kept as a String, and nothing here checks that it parses as a number or falls in a port
     * range.
     */
    private String portNumber;
    private String authKey;

    public EndPointInfo() {
    }

    /**
     * Stores the three values as given, with no null or format checks.
     */
    public EndPointInfo(String ipAddress, String portNumber, String authKey) {
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.authKey = authKey;
    }

    @XmlAttribute
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @XmlAttribute
    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    @XmlAttribute
    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    @Override
    public String toString() {
        return "EndPointInfo [ipAddress=" + ipAddress + ", portNumber=" + portNumber + ", authKey=" + authKey + "]";
    }
}
