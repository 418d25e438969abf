package com.pelvemex.rbac.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Model object that holds the ADS config
 *
 */
@XStreamAlias("PersistedAdsConfig")
public class PersistedAdsConfig {
    /**
     * XStream writes these fields under their own names, so renaming a field changes the stored
     * format and stops earlier data from loading.
     */
    private String realm;
    private String shortDomain;
    private List<String> servers;
    /**
     * Stays -1 until a reset time is set, and Adapter passes -1 through unchanged.
     */
    private long lastPasswordReset = -1L;

    /**
     * Get the realm
     *
     * @return the realm
     */
    public String getRealm() {
        return realm;
    }

    /**
     * @param realm the realm
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * Get the short domain
     *
     * @return the short domain
     */
    public String getShortDomain() {
        return shortDomain;
    }

    /**
     * @param shortDomain the short domain
     */
    public void setShortDomain(String shortDomain) {
        this.shortDomain = shortDomain;
    }

    /**
     * Get the servers
     *
     * @return the servers
     */
    public List<String> getServers() {
        return servers;
    }

    /**
     * @param servers the servers
     */
    public void setServers(List<String> servers) {
        // Keeps the list it is given without copying, so later changes by the caller show up here.
        this.servers = servers;
    }

    /**
     * Get the last machine account password reset time
     *
     * @return the time of the last machine account password reset
     */
    public long getLastPasswordReset() {
        return lastPasswordReset;
    }

    /**
     * @param lastPasswordReset the time of the last machine account password reset
     */
    public void setLastPasswordReset(long lastPasswordReset) {
        this.lastPasswordReset = lastPasswordReset;
    }

}
