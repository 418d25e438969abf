/*
 * Carries the Active Directory realm, short domain and server list as a JAXB bean, with each
 * property written as an XML attribute. equals and hashCode both use the same three fields, so
 * equal instances always hash alike.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Active Directory settings: realm, short domain and servers.
 */
@XmlRootElement
public class AdsConfig extends PelvemexObject {

    private String realm;
    private String shortDomain;
    /**
     * Written as one space-separated attribute value. The setter stores the caller's list itself,
     * not a copy.
     */
    private List<String> servers;

    @XmlAttribute
    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    @XmlAttribute
    public String getShortDomain() {
        return shortDomain;
    }

    public void setShortDomain(String shortDomain) {
        this.shortDomain = shortDomain;
    }

    @XmlAttribute
    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof AdsConfig)) {
            return false;
        }
        AdsConfig rhs = (AdsConfig) obj;
        // The lists are compared with List.equals, so the same servers in a different order are
        // not equal.
        return new EqualsBuilder().append(realm, rhs.realm).append(shortDomain, rhs.shortDomain).append(servers, rhs.servers)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(realm).append(shortDomain).append(servers).toHashCode();
    }

    @Override
    public String toString() {
        return "AdsConfig [realm=" + realm + ", shortDomain=" + shortDomain + ", servers=" + servers + "]";
    }
}
