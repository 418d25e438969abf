package com.pelvemex.rbac;

import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.util.PelvemexException;

import java.util.Collection;

/**
 * Collection of helper methods used to push local user/group SIDs and privileges stored in Pelvemex Server
 * to the local Likewise DB.
 */
public interface SMBPrivilegeManager {

    /**
     * @param roles List of roles found in Pelvemex Server. These will be pushed to Likewise.
     * @param config The AD or LDAP configuration.
     * @param removeOrphanedEntries 'true' if we should remove orphaned Groups/Privileges from
     *            Likewise
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, RbacExternalConfig config, boolean removeOrphanedEntries)
            throws PelvemexException;

    /**
     * @param roles The set of local roles found in the configuration.
     */
    void pushSMBPrivileges(final Collection<Role> roles)
            throws PelvemexException;

    /**
     * Push roles to likewise
     * @param roles List of roles found in Pelvemex Server. These will be pushed to Likewise.
     * @param newRole New Role being created
     * @param config The AD or LDAP configuration.
     * @param removeOrphanedEntries 'true' if we should remove orphaned Groups/Privileges from
     *            Likewise
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, Role newRole, RbacExternalConfig config, boolean removeOrphanedEntries)
            throws PelvemexException;

    /**
     * Push roles to likewise
     * @param roles List of roles found in Pelvemex Server. These will be pushed to Likewise.
     * @param newRole New Role being created
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, Role newRole)
            throws PelvemexException;
}
