/*
 * Holds the appliance's primary and secondary DNS values as a JAXB type whose two fields are
 * written as XML attributes.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents primary and secondary DNS values
 */
@XmlType
public class ApplianceDns extends PelvemexObject {
    private String dnsPrimary;
    private String dnsSecondary;

    /**
     * JAXB needs this no-argument constructor to unmarshal; it leaves both addresses null.
     */
    public ApplianceDns() {

    }

    /**
     * Constructor
     * @param pdns Primary DNS address (string)
     * @param sdns Secondary DNS address (string)
     */
    public ApplianceDns(String pdns, String sdns) {
        // Arguments are stored in order: the first becomes the primary address and the second the
        // secondary.
        this.dnsPrimary = pdns;
        this.dnsSecondary = sdns;
    }

    @XmlAttribute
    public String getDnsPrimary() {
        return dnsPrimary;
    }

    public void setDnsPrimary(String dnsPrimary) {
        this.dnsPrimary = dnsPrimary;
    }

    @XmlAttribute
    public String getDnsSecondary() {
        return dnsSecondary;
    }

    public void setDnsSecondary(String dnsSecondary) {
        this.dnsSecondary = dnsSecondary;
    }
}
