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
     * @param hasSmConfig 'true' if the given configuration, rather than the stored one, decides
     *            whether an AD realm is set
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, RbacExternalConfig config, boolean hasSmConfig)
            throws PelvemexException;

    /**
     * @param roles The set of local roles found in the configuration.
     */
    void pushSMBPrivileges(final Collection<Role> roles)
            throws PelvemexException;

    /**
     * Push roles to likewise
     * @param roles List of roles found in Pelvemex Server. These will be pushed to Likewise.
     * @param changedRole Role being updated; it replaces the role of the same name in roles
     * @param config The AD or LDAP configuration.
     * @param hasSmConfig 'true' if the given configuration, rather than the stored one, decides
     *            whether an AD realm is set
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, Role changedRole, RbacExternalConfig config, boolean hasSmConfig)
            throws PelvemexException;

    /**
     * Push roles to likewise
     * @param roles List of roles found in Pelvemex Server. These will be pushed to Likewise.
     * @param changedRole Role being updated; it replaces the role of the same name in roles
     * @throws PelvemexException 
     */
    void pushSMBPrivileges(Collection<Role> roles, Role changedRole)
            throws PelvemexException;
}
