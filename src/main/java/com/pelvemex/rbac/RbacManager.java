/*
 * Declares the account, role, external directory, Kerberos and SMB operations that an RBAC
 * implementation must provide. Most lookups by id or name declare no checked exception, while
 * entity lookups and most changes declare PelvemexException. Password and user validation declare
 * RbacException instead. Calls that run platform commands also declare ExecFailedException.
 * authorizeWithExternalService declares plain Exception.
 */
package com.pelvemex.rbac;

import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.rbac.model.AuthEntity;
import com.pelvemex.rbac.model.HypervisorHost;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.RbacTestResult;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.SmbTestResult;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.util.PelvemexException;

import java.util.Collection;
import java.util.List;

public interface RbacManager {
    public UserAccount createUserAccount(UserAccount user, String password)
            throws PelvemexException;

    public UserAccount deleteUserAccount(UserAccount user)
            throws PelvemexException;

    public UserAccount getUserAccountById(String id);

    public UserAccount getUserAccountByName(String name);

    public String getUserId(String userName);

    public UserAccount getExternalUserAccountByName(String name);

    public UserAccount updateUserAccount(UserAccount user)
            throws PelvemexException;

    public UserAccount resetPassword(UserAccount user, boolean passwordAlreadyEncrypted, boolean forcePlatformPush)
            throws PelvemexException;

    /**
     * Unlike the create, update and reset calls, this declares RbacException rather than
     * PelvemexException.
     */
    public void setAdminPassword(UserAccount user, String password)
            throws RbacException;

    public Collection<UserAccount> getUserAccounts();

    /**
     * Validation failures are reported by throwing RbacException, since the method returns
     * nothing.
     */
    public void validatePassword(UserAccount user, String password)
            throws RbacException;

    public void validateUser(UserAccount user)
            throws RbacException;

    public Role createUserRole(Role role)
            throws PelvemexException;

    public Role updateUserRole(Role role)
            throws PelvemexException;

    /**
     * Declares no checked exception, unlike createUserRole and updateUserRole.
     */
    public Role deleteUserRole(Role role);

    public Role getUserRole(String name);

    public Role getUserRoleById(String id);

    public Collection<Role> getUserRoles();

    public String getUserRoleId(String name);

    public Collection<Role> getExternalUserRoles();

    public Role getExternalUserRoleById(String id);

    public String initKerberosTicket()
            throws PelvemexException;

    /**
     * saveConfig and deleteConfig both declare PelvemexException, while getConfig declares none.
     */
    public void saveConfig(RbacExternalConfig config)
            throws PelvemexException;

    public boolean deleteConfig()
            throws PelvemexException;

    public RbacExternalConfig getConfig();

    /**
     * Failures surface as AuthenticationException rather than the PelvemexException used by most
     * other operations.
     */
    public boolean authenticate(String userName, String password, boolean lockAccountEnabled)
            throws AuthenticationException;

    /**
     * Unlike the account and role lookups, the entity lookups declare PelvemexException.
     */
    public AuthEntity getEntityById(String entityId)
            throws PelvemexException;

    public AuthEntity getEntityByName(String entityName)
            throws PelvemexException;

    /**
     * Reading the SMB setting declares no checked exception, while saving it declares two.
     */
    public SmbSetting getSmbConfig();

    /**
     * Declares both ExecFailedException and PelvemexException, so callers must handle both.
     */
    public void saveSmbConfig(SmbSetting smbSetting)
            throws ExecFailedException, PelvemexException;

    /**
     * Returns model hosts, the type that Adapter.adaptToHypervisorHosts produces.
     */
    public List<HypervisorHost> hypervHostsList()
            throws PelvemexException;

    /**
     * Like saveSmbConfig, this declares ExecFailedException as well as PelvemexException.
     */
    public void resetServicePrincipalName(String realmName, String shortHostName)
            throws ExecFailedException, PelvemexException;

    public void updateKeyTabTool(String password)
            throws ExecFailedException, PelvemexException;

    public String getAdsRealmNameFromRbac();

    /**
     * Takes the config to test as an argument, separate from saveConfig, along with the short host
     * name that adaptToConfig also accepts.
     */
    public List<RbacTestResult> testConfig(RbacExternalConfig config, String shortHostName)
            throws PelvemexException;

    public String getInternalOpAuditEventUserName();

    public List<String> getCifsServicePrincipalNames();

    public List<SmbTestResult> testSmbConfig(SmbSetting smbSetting)
            throws PelvemexException;

    /**
     * Declares plain Exception, so callers must catch Exception or declare it themselves.
     */
    public boolean authorizeWithExternalService(String username)
            throws Exception;

}
