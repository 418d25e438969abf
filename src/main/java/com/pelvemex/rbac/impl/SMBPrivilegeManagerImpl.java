/*
 * Turns RBAC roles into SMB privilege entries and sends them to a file-share service. Each push
 * checks the role list, then returns quietly when no AD realm name can be found, either in the
 * supplied external config or from the RBAC manager. Otherwise each role is mapped to a well-known
 * SID, a privilege bitmask and its external groups, and the list goes to FileShareService in one
 * call. Any exception or non-NO_ERROR result becomes an RbacException. The changed-role variants
 * swap one role in by name before delegating, and all push methods are synchronized on the
 * instance.
 */
package com.pelvemex.rbac.impl;

import com.pelvemex.ipc.client.FileShareService;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.SmbPrivilege;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.rbac.RbacException;
import com.pelvemex.rbac.SMBPrivilegeManager;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class SMBPrivilegeManagerImpl implements SMBPrivilegeManager
{
    protected static Logger logger = Logger.getLogger("rbac");

    /** SMB Privilege Bitmaps **/
    public static final long PRIVILEGE_BACKUP      = 0x01;
    /**
     * Each privilege is its own bit, so they combine with OR; the four together give 0x0F.
     */
    public static final long PRIVILEGE_RESTORE     = 0x02;
    public static final long PRIVILEGE_AUDIT       = 0x04;
    public static final long PRIVILEGE_TAKE_OWNERSHIP = 0x08;

    /** SID types and pre-defined Rids **/
    //local server well-known SIDs can only be pre-configured and is mapped to an internal identity
    //like  BUILTIN\Administrators (S-1-5-32-544) maps to a Local Administrator account.
    public static final String ADMIN_SID = "S-1-5-32-544";
    /**
     * Together with ADMIN_SID, these are the only SIDs adaptRoleToSMBPrivilege produces, one for
     * each supported role type.
     */
    public static final String SYSTEM_ADMIN_SID = "S-1-5-32-998";
    public static final String READ_ONLY_SID = "S-1-5-32-999";
    public static final String SERVICE_ACCOUNT_SID = "S-1-5-32-997";

    /**
     * Taken from the factory when the instance is built; setFileShareService replaces it for all
     * later pushes.
     */
    private FileShareService fileShareService = FileShareServiceFactory.getFileShareService();

    public SMBPrivilegeManagerImpl()
    {
    }

    public String getAdsRealmNameFromRbac()
    {
        // A null result here makes the no-config push return without contacting the service.
        return RbacManagerImpl.getInstance().getAdsRealmNameFromRbac();
    }

    /**
     * @see SMBPrivilegeManager#pushSMBPrivileges(Collection)
     */
    @Override
    public synchronized void pushSMBPrivileges(Collection<Role> roles) throws PelvemexException
    {
        pushSMBPrivileges(roles, null, false);
    }

    /**
     * @see SMBPrivilegeManager#pushSMBPrivileges(Collection, RbacExternalConfig, boolean)
     */
    @Override
    public synchronized void pushSMBPrivileges(Collection<Role> roles, RbacExternalConfig smConfig, boolean hasSmConfig) throws PelvemexException
    {
        // An empty or null list is an error, while a missing realm is a silent success.
        if ((roles == null) || (roles.size() == 0))
        {
            logger.error("pushSMBPrivileges: Role list is empty.");
            throw new RbacException("Roles list is empty.");
        }

        // When hasSmConfig is true, only smConfig supplies the realm, even if smConfig is null,
        // and the RBAC manager's realm is not consulted.
        if (hasSmConfig)
        {
            if (smConfig == null || RbacManagerImpl.getAdsRealmNameFromRbac(smConfig) == null)
            {
                // Do nothing and return success.
                return;
            }
        }
        else if (getAdsRealmNameFromRbac() == null)
        {
            // Do nothing and return success.
            return;
        }

        // An unknown role name throws UnsupportedOperationException here, before the service is
        // called, and it is not wrapped in RbacException.
        List<SmbPrivilege> windowsPrivileges = adaptRolesToSMBPrivileges(roles);

        FileShareErrorCode errorCode;
        // Every failure of the remote call, runtime errors included, surfaces as the same
        // RbacException; the cause appears only in the log.
        try
        {
            errorCode = fileShareService.setSmbPrivileges(windowsPrivileges);
        }
        catch (PelvemexThriftException ex)
        {
            logger.error("SetSmbPrivileges failed:" + Log.backtrace(ex));
            throw new RbacException("Push SMB Privileges failed.");
        }
        catch (TException ex)
        {
            logger.error("SetSmdPrivileges failed:" + Log.backtrace(ex));
            throw new RbacException("Push SMB Privileges failed.");
        }
        catch (Throwable t) {
            logger.error("SetSmdPrivileges failed:" + Log.backtrace(t));
            throw new RbacException("Push SMB Privileges failed.");

        }

        // The call can also fail without throwing, so any returned code other than NO_ERROR is
        // treated as a failure too.
        if (errorCode != FileShareErrorCode.NO_ERROR)
        {
            logger.error("SetSmbPrivileges failed: FileShareErrorCode " + errorCode);
            throw new RbacException("Push SMB Privileges failed.");
        }
    }

    /**
     * @see SMBPrivilegeManager#pushSMBPrivileges(Collection, Role)
     */
    @Override
    public synchronized void pushSMBPrivileges(Collection<Role> roles, Role changedRole) throws PelvemexException
    {
        pushSMBPrivileges(roles, changedRole, null, false);
    }

    /**
     * @see SMBPrivilegeManager#pushSMBPrivileges(Collection, Role, RbacExternalConfig, boolean)
     */
    @Override
    public synchronized void pushSMBPrivileges(Collection<Role> roles, Role changedRole, RbacExternalConfig smConfig, boolean hasSmConfig) throws PelvemexException
    {
        if (roles == null || roles.size() == 0)
        {
            logger.error("pushSMBPrivileges: Role list is empty.");
            throw new RbacException("Roles list is empty.");
        }

        if (changedRole == null)
        {
            logger.error("pushSMBVPrivileges: Newly configured role is null.");
            throw new RbacException("Newly configured role is null.");
        }

        // Find the role in given aggregated list.
        Map<String, Role> roleMap = new HashMap<>();
        // Keys are the exact, case-sensitive role names; if the list repeats a name, the later
        // role wins.
        for (Role role: roles)
        {
            roleMap.put(role.getRoleName(), role);
        }

        // The changed role must already be in the list under the same name, so this method can
        // only replace a role, not add one.
        if (!roleMap.containsKey(changedRole.getRoleName()))
        {
            throw new RbacException("Could not find role: " + changedRole.getRoleName());
        }

        // Example: roles [ADMIN(old groups), READ_ONLY] with changedRole ADMIN(new groups) pushes
        // READ_ONLY and ADMIN(new groups), in HashMap iteration order.
        roleMap.put(changedRole.getRoleName(), changedRole);
        pushSMBPrivileges(roleMap.values(), smConfig, hasSmConfig);
    }

    protected List<SmbPrivilege> adaptRolesToSMBPrivileges(Collection<Role> roles)
    {
        List<SmbPrivilege> smbPrivileges = new ArrayList<>();

        for (Role role : roles)
        {
            SmbPrivilege privilege = adaptRoleToSMBPrivilege(role);
            smbPrivileges.add(privilege);
        }

        return smbPrivileges;
    }

    protected long aggregateSMBPrivileges(Collection<Long> privilegeList)
    {
        long aggregatedPrivilege = 0;
        for (Long privilege : privilegeList)
        {
            // OR makes repeated bits harmless; the ADMIN list 1, 2, 4, 8 folds to 15, and an empty
            // list gives 0.
            aggregatedPrivilege |= privilege;
        }
        return aggregatedPrivilege;
    }

    /**
     * Checks if this roleName is supported for SMB privileges.
     * NOTE: There is no synchronization required here as it's called from push.
     */
    private boolean isSupportedRole(String roleName)
    {
        // Comparisons ignore case, so "read_only" counts as READ_ONLY.
        if (StringUtils.isBlank(roleName))
        {
            return false;
        }
        if (!roleName.equalsIgnoreCase(UserRole.Type.READ_ONLY.name()) &&
                !roleName.equalsIgnoreCase(UserRole.Type.SYSTEM_ADMIN.name()) &&
                !roleName.equalsIgnoreCase(UserRole.Type.SERVICE_ACCOUNT.name()) &&
                !roleName.equalsIgnoreCase(UserRole.Type.ADMIN.name()))
        {
            return false;
        }
        return true;
    }

    /**
     * Get SMB Privileges associated with a roleName.
     */
    protected Collection<Long> getSMBPrivilegesByRoleName(String roleName)
    {
        List<Long> privilegeList = new ArrayList<>();

        // Admin gets the backup, restore, audit and take-ownership privileges; other supported roles get none.
        if (roleName.equalsIgnoreCase(UserRole.Type.ADMIN.name()))
        {
            privilegeList.add(PRIVILEGE_BACKUP);
            privilegeList.add(PRIVILEGE_RESTORE);
            privilegeList.add(PRIVILEGE_AUDIT);
            privilegeList.add(PRIVILEGE_TAKE_OWNERSHIP);
            return privilegeList;
        }

        // Supported non-admin roles and unsupported names both get an empty list; only the error
        // log tells them apart.
        if (isSupportedRole(roleName))
        {
            return privilegeList; // Empty list
        }

        logger.error("Unsupported Role Name: " + roleName);
        return privilegeList;
    }

    /**
     * Adapt the new RBAC role to SMB privileges supported in Windows SMB.
     * NOTE: There is no synchronization required here as it's called from push.
     */
    protected SmbPrivilege adaptRoleToSMBPrivilege(Role role)
    {
        String roleName = role.getRoleName();

        // Map RBAC role into well-known SIDs for SMB privileges.
        final String roleSID;
        // Matching ignores case, so "admin" maps to ADMIN_SID, while the name is passed on
        // unchanged as the SmbPrivilege role name.
        if (roleName.equalsIgnoreCase(UserRole.Type.ADMIN.name()))
        {
            roleSID = ADMIN_SID;
        }
        else if (roleName.equalsIgnoreCase(UserRole.Type.SYSTEM_ADMIN.name()))
        {
            roleSID = SYSTEM_ADMIN_SID;
        }
        else if (roleName.equalsIgnoreCase(UserRole.Type.READ_ONLY.name()))
        {
            roleSID = READ_ONLY_SID;
        }
        else if (roleName.equalsIgnoreCase(UserRole.Type.SERVICE_ACCOUNT.name()))
        {
            roleSID = SERVICE_ACCOUNT_SID;
        }
        else
        {
            // Because adaptRolesToSMBPrivileges does not catch this, one unknown role stops the
            // whole push.
            throw new UnsupportedOperationException("Unknown or unsupposed to expose roleName:" + roleName);
        }

        Collection<Long> smbPrivilegesForRole = getSMBPrivilegesByRoleName(role.getRoleName());
        long aggregatedPrivileges = aggregateSMBPrivileges(smbPrivilegesForRole);

        // The groups are copied into a new list, so later changes to the role's collection do not
        // affect this entry.
        List<String> externalGroups = new ArrayList<>(role.getExternalGroups());
        return new SmbPrivilege(roleSID, roleName, externalGroups, aggregatedPrivileges);
    }

    public void setFileShareService(FileShareService fileShareService)
    {
        this.fileShareService = fileShareService;
    }

    public FileShareService getFileShareService()
    {
        return fileShareService;
    }
}
