package com.pelvemex.rbac.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

/**
 * Persisted Rbac config class.
 */
@XStreamAlias("PersistedRbacConfig")
public class PersistedRbacConfig extends Updatable {
    /**
     * Fixed so Java serialization of saved instances stays compatible; change it only when old
     * data should no longer load.
     */
    private static final long serialVersionUID = 3305461002656189775L;

    /**
     * Constant names are what XStream stores, so renaming or removing one breaks loading saved
     * config. Adapter mirrors each constant by hand, and an unmatched one falls into its last
     * branch.
     */
    public enum LdapSchemaType {
        NONE, RFC2307, ADS, FREEIPA
    }

    public enum LdapTls {
        NONE, DISABLED, PREFERRED, REQUIRED
    }

    /**
     * TEST is also the value Adapter produces for a null or unmatched type.
     */
    public enum AuthConfigType {
        LDAP, ADS, TEST, DISABLED
    }

    private String username;
    /**
     * For non-ADS types Adapter decrypts this with JceEncryption on load, so it must hold the
     * encrypted form. For ADS it is not read by Adapter.
     */
    private String password;
    private boolean attemptDiscovery;
    /**
     * Public, unlike the other fields, so it can be set without going through setDnsDomain.
     */
    public String dnsDomain;

    private AuthConfigType type;
    private PersistedAdsConfig adsConfig;
    private PersistedLdapConfig ldapConfig;

    /**
     * There is no no-argument constructor, and every argument is stored unchecked, nulls included.
     */
    public PersistedRbacConfig(String username, String password, boolean attemptDiscovery,
                         String dnsDomain, AuthConfigType type, PersistedAdsConfig adsConfig,
                         PersistedLdapConfig ldapConfig) {
        this.username = username;
        this.password = password;
        this.attemptDiscovery = attemptDiscovery;
        this.dnsDomain = dnsDomain;
        this.type = type;
        this.adsConfig = adsConfig;
        this.ldapConfig = ldapConfig;
    }

    /**
     * Get the username
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the password
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get the attemptDiscovery
     *
     * @return the attemptDiscovery
     */
    public boolean isAttemptDiscovery() {
        return attemptDiscovery;
    }

    /**
     * @param attemptDiscovery the attemptDiscovery
     */
    public void setAttemptDiscovery(boolean attemptDiscovery) {
        this.attemptDiscovery = attemptDiscovery;
    }

    /**
     * Get the DNS domain
     *
     * @return the DNS domain
     */
    public String getDnsDomain() {
        return dnsDomain;
    }

    /**
     * @param dnsDomain the DNS domain
     */
    public void setDnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain;
    }

    /**
     * Get the type
     *
     * @return the type
     */
    public AuthConfigType getType() {
        return type;
    }

    /**
     * @param type the type
     */
    public void setType(AuthConfigType type) {
        this.type = type;
    }

    /**
     * Get the ads config
     *
     * @return the ads config
     */
    public PersistedAdsConfig getAdsConfig() {
        return adsConfig;
    }

    /**
     * @param adsConfig the ads config
     */
    public void setAdsConfig(PersistedAdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    /**
     * Get the ldap config
     *
     * @return the ldap config
     */
    public PersistedLdapConfig getLdapConfig() {
        return ldapConfig;
    }

    /**
     * @param ldapConfig the ldap config
     */
    public void setLdapConfig(PersistedLdapConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    /**
     * Appends only the ADS last reset time to the base string, so username and password stay out
     * of it.
     */
    @Override
    public String toString() {
        // This local shadows the field of the same name.
        PersistedAdsConfig adsConfig = getAdsConfig();
        String str = super.toString();
        if (adsConfig != null) {
            str += "AdsConfig: " + adsConfig.getLastPasswordReset();
        }
        return str;
    }

}
