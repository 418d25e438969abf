/*
 * Declares the storage operations for user accounts, roles, the external authentication config and
 * an SMB setting. Accounts and roles pass in and out as model types. The RBAC config is exchanged
 * in its persisted form, which Adapter can turn into a model config.
 */
package com.pelvemex.rbac.persist;

import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.persist.Updatable;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.util.PelvemexException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface RbacPersistence {
    /**
     * The flag states whether the password on user is already encrypted. Besides
     * PelvemexException, this can fail with InvalidPasswordException.
     */
    UserAccount createUserAccount(UserAccount user, boolean passwordAlreadyEncrypted)
            throws PelvemexException, UserAccountManagement.InvalidPasswordException;

    UserAccount deleteUserAccount(UserAccount user) throws PelvemexException;

    UserAccount getUserAccountById(String id);

    UserAccount getUserAccountByName(String username);

    Collection<UserAccount> getUserAccounts();

    UserAccount updateUserAccount(UserAccount user) throws PelvemexException;

    /**
     * Receives the new password both encrypted and in plain text, and can fail with
     * InvalidPasswordException as well as PelvemexException.
     */
    UserAccount resetPassword(String username, String cryptedPassword, String plainTextPassword) throws PelvemexException,
            UserAccountManagement.InvalidPasswordException;

    String getUserPassword(String username);

    String getUserId(String username);

    Role createUserRole(Role role) throws PelvemexException;

    Role deleteUserRole(Role role);

    Role updateUserRole(Role role) throws PelvemexException;

    Role getUserRole(String name);

    Role getUserRoleById(String id);

    String getUserRoleId(String name);

    Collection<Role> getUserRoles();

    /**
     * Can fail with InvalidPasswordException as well as PelvemexException, so callers handle both.
     */
    void saveConfig(PersistedRbacConfig cfg) throws PelvemexException, UserAccountManagement.InvalidPasswordException;

    boolean deleteConfig() throws PelvemexException;

    PersistedRbacConfig getConfig();

    void saveSmbConfig(SmbSetting cfg) throws PelvemexException;

    SmbSetting getSmbConfig();

    void reset();

    /**
     * Returns stored objects of the given class as Updatable values keyed by string.
     * PersistedRbacConfig and PersistedUserRole are both Updatable subclasses.
     */
    Map<String, Updatable> getLiveObjects(Class claz) throws IOException;
}
