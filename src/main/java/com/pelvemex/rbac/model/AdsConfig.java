/*
 * Mutable bean of Active Directory settings: realm, short domain, servers, organizational unit, a
 * force flag and the last password reset time. Equality and hashing cover the first five fields,
 * so two configs that differ only in reset time compare equal and hash alike.
 */
package com.pelvemex.rbac.model;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Active Directory settings of the external authentication config.
 */
public class AdsConfig {
    private String realm;
    private String shortDomain;
    private List<String> servers;
    private String organizationalUnit;
    private boolean force;
    // Time of the last machine account password reset; -1 until one is recorded.
    private long lastPasswordReset = -1L;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getShortDomain() {
        return shortDomain;
    }

    public void setShortDomain(String shortDomain) {
        this.shortDomain = shortDomain;
    }

    public List<String> getServers() {
        return servers;
    }

    /**
     * The caller's list is stored by reference. Later changes to it show through getServers and
     * change what equals and hashCode see.
     */
    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public long getLastPasswordReset() {
        return lastPasswordReset;
    }

    public void setLastPasswordReset(long lastPasswordReset) {
        this.lastPasswordReset = lastPasswordReset;
    }

    /**
     * The password reset time is bookkeeping and is left out.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to a plain AdsConfig.
        if (!(object instanceof AdsConfig)) {
            return false;
        }
        AdsConfig rhs = (AdsConfig) object;
        // Servers are compared with List.equals, so order matters: a list of a then b differs from
        // b then a. A null list equals only another null list.
        return new EqualsBuilder().append(getRealm(), rhs.getRealm()).append(getShortDomain(), rhs.getShortDomain())
                .append(getServers(), rhs.getServers()).append(getOrganizationalUnit(), rhs.getOrganizationalUnit())
                .append(isForce(), rhs.isForce()).isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same five values as equals, in the same order, so equal configs always
        // produce the same hash.
        return new HashCodeBuilder().append(getRealm()).append(getShortDomain()).append(getServers())
                .append(getOrganizationalUnit()).append(isForce()).toHashCode();
    }
}
