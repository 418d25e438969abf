/*
 * Carries the settings for an external authentication provider: which provider type is used, the
 * bind username and password, DNS discovery and the cached domain, plus an AD sub-config and an
 * LDAP sub-config. Scalar fields marshal to XML as attributes and the two sub-configs as elements.
 * equals and hashCode compare the same six fields and leave the password out. toString renders a
 * copy as JSON with the password blanked.
 */
package com.pelvemex.api.rest.v310.dto;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.AdsConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.LdapConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents RBAC config mode
 * This configuration mode defines the various authentication providers configured
 *
 */
@XmlRootElement
public class RbacExternalConfig extends PelvemexObject {

    /**
     * XmlEnum with String.class marshals each constant as its name, so LDAP is written as "LDAP";
     * the same holds for the two enums below.
     */
    @XmlEnum(String.class)
    public enum AuthConfigType {
        NONE, ADS, LDAP, TEST
    }

    @XmlEnum(String.class)
    public enum LdapSchemaType {
        NONE, RFC2307, ADS, FREEIPA
    }

    @XmlEnum(String.class)
    public enum LdapTls {
        NONE, DISABLED, PREFERRED, REQUIRED
    }

    private String              username;          // Required by when enable Active Directory Service
    @AuditLogExclude
    private String              password;          // Required by when enable Active Directory Service
    private boolean             attemptDiscovery;  // Attempt AD via DNS
    private String              dnsDomain;         // Cache the domain name so later attempts to AD can be made automatically
    private AuthConfigType      type;
    private AdsConfig           adsConfig;
    private LdapConfig          ldapConfig;

    @XmlAttribute
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    @XmlAttribute
    public boolean isAttemptDiscovery() {
        return attemptDiscovery;
    }

    public void setAttemptDiscovery(boolean attemptDiscovery) {
        this.attemptDiscovery = attemptDiscovery;
    }

    @XmlAttribute
    public String getDnsDomain() {
        return dnsDomain;
    }

    public void setDnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain;
    }

    @XmlAttribute
    public AuthConfigType getType() {
        return type;
    }

    public void setType(AuthConfigType type) {
        this.type = type;
    }

    @XmlElement
    public AdsConfig getAdsConfig() {
        return adsConfig;
    }

    public void setAdsConfig(AdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    @XmlElement
    public LdapConfig getLdapConfig() {
        return ldapConfig;
    }

    public void setLdapConfig(LdapConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    @Override
    public boolean equals(Object config) {
        if (config == null) {
            return false;
        }
        if (config == this) {
            return true;
        }
        if (!(config instanceof RbacExternalConfig)) {
            return false;
        }
        RbacExternalConfig rhs = (RbacExternalConfig) config;
        // The password is left out, so two configs that differ only in password count as equal.
        // The sub-configs are compared through their own equals.
        return new EqualsBuilder().
                append(getAdsConfig(), rhs.getAdsConfig()).
                append(getDnsDomain(), rhs.getDnsDomain()).
                append(getLdapConfig(), rhs.getLdapConfig()).
                append(getType(), rhs.getType()).
                append(isAttemptDiscovery(), rhs.isAttemptDiscovery()).
                append(getUsername(), rhs.getUsername()).
                isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals and in the same order, so equal objects hash alike; a
        // field added to one must be added to the other.
        return new HashCodeBuilder().
                append(getAdsConfig()).
                append(getDnsDomain()).
                append(getLdapConfig()).
                append(getType()).
                append(isAttemptDiscovery()).
                append(getUsername()).
                toHashCode();
    }

    @Override
    public String toString() {
        // A copy is rendered instead of this object so that the password can be blanked while
        // every other field is kept. The sub-config references are shared with the copy, not
        // duplicated.
        RbacExternalConfig config = new RbacExternalConfig();
        config.setAdsConfig(getAdsConfig());
        config.setAttemptDiscovery(isAttemptDiscovery());
        config.setDnsDomain(getDnsDomain());
        config.setLdapConfig(getLdapConfig());
        // An empty string rather than null: Gson drops null fields by default, so the JSON still
        // has a password key, but its value is "".
        config.setPassword("");
        config.setType(getType());
        config.setUsername(getUsername());
        return new Gson().toJson(config);
    }
}
