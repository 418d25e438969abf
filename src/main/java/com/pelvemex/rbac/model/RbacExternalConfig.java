/*
 * Holds the external authentication settings: a username and password, a discovery flag, a DNS
 * domain, the chosen auth type and optional ADS and LDAP sections. Equality, hashing and the JSON
 * form returned by toString all leave the password out. Two configs differing only in password
 * therefore compare equal, and printing one does not reveal it.
 */
package com.pelvemex.rbac.model;

import com.google.gson.Gson;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class RbacExternalConfig {

    /**
     * DISABLED has no matching branch in Adapter's auth type mappings, which send it to the DTO as
     * TEST.
     */
    public static enum AuthConfigType {
        ADS,
        LDAP,
        TEST,
        DISABLED
    }

    /**
     * Gson writes these constants by name in toString, and Adapter maps them by identity, so
     * neither depends on declaration order.
     */
    public static enum LdapSchemaType {
        NONE,
        RFC2307,
        ADS,
        FREEIPA
    }

    public static enum LdapTls {
        NONE,
        DISABLED,
        PREFERRED,
        REQUIRED
    }

    private String username;
    private String password;
    private boolean attemptDiscovery;
    private String dnsDomain;
    private AuthConfigType type;
    private AdsConfig adsConfig;
    private LdapConfig ldapConfig;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAttemptDiscovery() {
        return attemptDiscovery;
    }

    public void setAttemptDiscovery(boolean attemptDiscovery) {
        this.attemptDiscovery = attemptDiscovery;
    }

    public String getDnsDomain() {
        return dnsDomain;
    }

    public void setDnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain;
    }

    public AuthConfigType getType() {
        return type;
    }

    public void setType(AuthConfigType type) {
        this.type = type;
    }

    public AdsConfig getAdsConfig() {
        return adsConfig;
    }

    public void setAdsConfig(AdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    public LdapConfig getLdapConfig() {
        return ldapConfig;
    }

    public void setLdapConfig(LdapConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    /**
     * Compares every field except the password; nested ADS and LDAP sections are compared through
     * their own equals.
     */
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
        return new EqualsBuilder().append(getAdsConfig(), rhs.getAdsConfig()).append(getDnsDomain(), rhs.getDnsDomain())
                        .append(getLdapConfig(), rhs.getLdapConfig()).append(getType(), rhs.getType())
                        .append(isAttemptDiscovery(), rhs.isAttemptDiscovery()).append(getUsername(), rhs.getUsername())
                        .isEquals();
    }

    /**
     * Uses exactly the fields equals compares, password excluded, keeping hash codes consistent
     * with equality.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getAdsConfig()).append(getDnsDomain()).append(getLdapConfig()).append(getType())
                        .append(isAttemptDiscovery()).append(getUsername()).toHashCode();
    }

    /**
     * Serializes a copy rather than this object, so the password can be blanked without changing
     * the stored value; the nested sections are shared with the copy, not duplicated.
     */
    @Override
    public String toString() {
        RbacExternalConfig config = new RbacExternalConfig();
        config.setAdsConfig(getAdsConfig());
        config.setAttemptDiscovery(isAttemptDiscovery());
        config.setDnsDomain(getDnsDomain());
        config.setLdapConfig(getLdapConfig());
        config.setPassword("");
        config.setType(getType());
        config.setUsername(getUsername());
        // Creates a new Gson instance on each call; with default Gson settings, null fields are
        // left out of the JSON.
        return new Gson().toJson(config);
    }
}
