package com.pelvemex.rbac.model;

import java.util.Collection;
import java.util.List;

/**
 * Only id, role name and external groups have setters here. Privileges, restricted accesses and
 * forbidden API clients are read-only through this interface.
 */
public interface Role {

    String getId();

    void setId(String id);

    /**
     * Get role name
     * @return role name
     */
    String getRoleName();

    /**
     * set role name
     * @param roleName
     */
    void setRoleName(String roleName);

    /**
     * Get privileges
     * @return Privileges
     */
    Collection<Privilege> getPrivileges();

    /**
     * Get external groups
     * @return External groups
     */
    Collection<String> getExternalGroups();

    /**
     * Set external groups
     * @param externalGroups
     */
    void setExternalGroups(Collection<String> externalGroups);

    /**
     * Get restricted access list
     * @return restricted access list
     */
    Collection<Access> getRestrictedAccesses();

    /**
     * Get forbidden API clients
     * @return forbidden API clients
     */
    List<String> getForbiddenAPIClients();

    /**
     * Checks if the <access> given is allowed by this instance.
     *
     * @param access the <access> to be checked
     * @return true, if allowed false otherwise
     */
    boolean isAllowed(Access access);
}
