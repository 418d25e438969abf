/*
 * Adds a name to the address, port and key it inherits from EndPointInfo. Unlike EndPointInfo, it
 * is a root element, so it can be sent on its own.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A quorum server of synchronous replication, by name, address, port and key.
 */
@XmlRootElement
public class QuorumServerInfo extends EndPointInfo {

    private String name;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QuorumServerInfo() {
    }

    public QuorumServerInfo(String ipAddress, String portNumber, String authKey, String name) {
        super(ipAddress, portNumber, authKey);
        this.name = name;
    }
}
