/*
 * Holds the model LDAP settings: base DN, server URI list, TLS mode and schema type. Equality
 * covers all four fields, and RbacExternalConfig's own equality relies on it.
 */
package com.pelvemex.rbac.model;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LdapConfig {
    String baseDn;
    List<String> uri;
    RbacExternalConfig.LdapTls useTls;
    RbacExternalConfig.LdapSchemaType schemaType;

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public List<String> getUri() {
        return uri;
    }

    public void setUri(List<String> uri) {
        this.uri = uri;
    }

    public RbacExternalConfig.LdapTls getUseTls() {
        return useTls;
    }

    public void setUseTls(RbacExternalConfig.LdapTls useTls) {
        this.useTls = useTls;
    }

    public RbacExternalConfig.LdapSchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(RbacExternalConfig.LdapSchemaType schemaType) {
        this.schemaType = schemaType;
    }

    /**
     * Compares base DN, schema type, URI list and TLS mode. The URI lists are compared with
     * List.equals, so the same servers in a different order count as different.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (!(object instanceof LdapConfig)) {
            return false;
        }
        LdapConfig rhs = (LdapConfig) object;
        return new EqualsBuilder().append(getBaseDn(), rhs.getBaseDn()).append(getSchemaType(),
                        rhs.getSchemaType()).append(getUri(), rhs.getUri()).append(getUseTls(), rhs.getUseTls())
                        .isEquals();
    }

    /**
     * Hashes the same four fields that equals compares, so equal configs get equal hash codes; any
     * field added to equals must be added here too.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getBaseDn()).append(getSchemaType()).append(getUri())
                        .append(getUseTls()).toHashCode();
    }
}
