/*
 * Holds one DnsConfiguration value as the body of a setDnsConfiguration element in the service
 * namespace. JAXB reads and writes the field itself, so the getter and setter serve only Java
 * callers.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setDnsConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setDnsConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class SetDnsConfiguration {

    /**
     * The empty namespace leaves the config child unqualified, even though the root is qualified.
     * If the element is missing from incoming XML, the field keeps its default of null.
     */
    @XmlElement(name = "config", namespace = "")
    private com.pelvemex.management.PelvemexSystem.DnsConfiguration config;

    /**
     * 
     * @return
     *     returns DnsConfiguration
     */
    public com.pelvemex.management.PelvemexSystem.DnsConfiguration getConfig() {
        return this.config;
    }

    /**
     * 
     * @param config
     *     the value for the config property
     */
    public void setConfig(com.pelvemex.management.PelvemexSystem.DnsConfiguration config) {
        this.config = config;
    }

}
