package com.pelvemex.rbac.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Model object that holds the LDAP config
 *
 */
@XStreamAlias("PersistedLdapConfig")
public class PersistedLdapConfig {
    /**
     * XStream stores fields by name, so renaming one breaks reading existing config.
     */
    private String baseDn;
    /**
     * Despite the singular name, this holds a list of server URIs, stored as given.
     */
    private List<String> uri;
    /**
     * When null, Adapter reads it back as REQUIRED, and a null schemaType as FREEIPA.
     */
    private PersistedRbacConfig.LdapTls useTls;
    private PersistedRbacConfig.LdapSchemaType schemaType;

    /**
     * Get the baseDn
     *
     * @return the baseDn
     */
    public String getBaseDn() {
        return baseDn;
    }

    /**
     * @param baseDn the baseDn
     */
    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    /**
     * Get the server URIs
     *
     * @return the server URIs
     */
    public List<String> getUri() {
        return uri;
    }

    /**
     * @param uri the server URIs
     */
    public void setUri(List<String> uri) {
        this.uri = uri;
    }

    /**
     * Get the schemaType
     *
     * @return the schemaType
     */
    public PersistedRbacConfig.LdapSchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * @param schemaType the schemaType
     */
    public void setSchemaType(PersistedRbacConfig.LdapSchemaType schemaType) {
        this.schemaType = schemaType;
    }

    /**
     * Get the useTls
     *
     * @return the useTls
     */
    public PersistedRbacConfig.LdapTls getUseTls() {
        return useTls;
    }

    /**
     * @param useTls the useTls
     */
    public void setUseTls(PersistedRbacConfig.LdapTls useTls) {
        this.useTls = useTls;
    }

}
