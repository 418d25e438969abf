/*
 * Holds an appliance's primary and secondary DNS server strings as an XML type, each written as an
 * attribute through its getter and setter pair; the values are stored as given, with no format
 * checks.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Appliance internet DNS settings.
 *
 */
@XmlType
public class ApplianceDns extends PelvemexObject {

    private String dnsPrimary;
    private String dnsSecondary;

    public ApplianceDns() {
        super();
    }

    /**
     * Assigns both values directly, so null or empty strings pass through; the no-argument
     * constructor leaves both fields null.
     */
    public ApplianceDns(String pdns, String sdns) {
        dnsPrimary = pdns;
        dnsSecondary = sdns;
    }

    /**
     * Primary DNS.
     *
     * @return String
     */
    @XmlAttribute
    public String getDnsPrimary() {
        return dnsPrimary;
    }

    public void setDnsPrimary(String dnsPrimary) {
        this.dnsPrimary = dnsPrimary;
    }

    /**
     * Secondary DNS.
     *
     * @return String
     */
    @XmlAttribute
    public String getDnsSecondary() {
        return dnsSecondary;
    }

    public void setDnsSecondary(String dnsSecondary) {
        this.dnsSecondary = dnsSecondary;
    }

}
