/*
 * Manages role-based access: local accounts and five fixed roles kept in RbacPersistence, an
 * external ADS or LDAP configuration pushed to an authentication service, and SMB server settings
 * pushed to a file share service. One lazily created instance subscribes to HA and file-system
 * events. Startup seeds the fixed roles and accounts, restarts winbind, re-pushes the stored
 * config and schedules timers for winbind password changes, kinit and entity lookups. Logins check
 * local accounts first, using hash checks and lockout counting, then the external service, and
 * cache authorized external users in a bounded map guarded by cacheLock. Many external calls
 * re-push the stored config and retry once after a configuration or transport error.
 */
package com.pelvemex.rbac.impl;

import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPassword;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.AuthenticationService;
import com.pelvemex.ipc.client.AuthenticationServiceFactory;
import com.pelvemex.ipc.client.FileShareService;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.generated.ActiveDirectoryUpdateException;
import com.pelvemex.ipc.generated.AuthEntity;
import com.pelvemex.ipc.generated.AuthEntityTypes;
import com.pelvemex.ipc.generated.AuthenticationConfigurationException;
import com.pelvemex.ipc.generated.AuthenticationFailureException;
import com.pelvemex.ipc.generated.AuthenticationProfileException;
import com.pelvemex.ipc.generated.FileShareACE;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareList;
import com.pelvemex.ipc.generated.SmbServerSetting;
import com.pelvemex.ipc.generated.TestResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.FakeStub;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.RbacException;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.RbacPersistenceException;
import com.pelvemex.rbac.SMBPrivilegeManager;
import com.pelvemex.rbac.model.HypervisorHost;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.RbacTestResult;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.SmbTestResult;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.rbac.persist.Adapter;
import com.pelvemex.rbac.persist.PersistedAdsConfig;
import com.pelvemex.rbac.persist.PersistedLdapConfig;
import com.pelvemex.rbac.persist.PersistedRbacConfig;
import com.pelvemex.rbac.persist.RbacPersistence;
import com.pelvemex.rbac.persist.RbacPersistenceImpl;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.management.Sha512Crypt;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.sm.common.util.RbacUtil;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Implements the RBAC manager API, the management service start and stop hooks, and an event
 * subscriber. The event service calls back into the singleton created by getInstance through
 * accept.
 */
public class RbacManagerImpl implements RbacManager, ManagementService, EventSubscriber {

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("rbac");
    /**
     * Guards externalUserMap and the two Kerberos throttle timestamps. initKerberosTicket(long)
     * and initKerberosTicketOnError hold this lock while kinit runs, so a cache lookup can wait
     * behind a running kinit.
     */
    private final Object cacheLock = new Object();
    /**
     * Guards rebuilding cifsServicePrincipalNames and its refresh timestamp.
     */
    private final Object cifsServicePrincipalNamesLock = new Object();
    /**
     * Singleton slot. It is written only under the class lock in getInstance, and resetInstance
     * sets it back to null.
     */
    private static RbacManagerImpl instance = null;
    /**
     * Static, so setAuthenticationService swaps the client for every instance, including the
     * singleton. This class reads it only through getAuthenticationService.
     */
    private static AuthenticationService authService = AuthenticationServiceFactory.getAuthenticationService();
    /**
     * Static like authService. setFileShareService replaces it for every instance, and this class
     * reads it only through getFileShareService.
     */
    private static FileShareService shareService = FileShareServiceFactory.getFileShareService();
    /**
     * Fallback used by getDefaultPassword only when reading the system serial number throws.
     */
    private static final String DEFAULT_PASSWORD = "ChangeMe!";
    /**
     * Generic failure text. It is thrown for an overlong password, a disabled external config, a
     * failed external retry and a failed authorize, and local failures repeat it literally, so
     * these cases look the same to the caller.
     */
    static final String AUTH_FAILURE_PROMPT = "Incorrect credentials. ";
    /**
     * deleteTempConfigFile removes every file in the scanned directory whose name starts with this
     * prefix.
     */
    private static final String TEMP_PASSWORD_FILE_PREFIX = "pw-";
    /**
     * Each instance has its own persistence object. onServerStart calls reset on it before
     * anything reads it.
     */
    private RbacPersistence persistence = new RbacPersistenceImpl();
    private PelvemexSystem pelvemexSystem = new PelvemexSystem();
    /**
     * Static and replaceable through setSMBPrivilegeManager. Every privilege push in this class
     * goes through getSMBPrivilegeManager.
     */
    private static SMBPrivilegeManager smbPrivilegeManager = new SMBPrivilegeManagerImpl();
    /**
     * initKerberosTicket sets this to SHORTHOST@REALM in upper case after a successful ticket. It
     * is null until then.
     */
    private static String userFromKeytab = null;

    private static final int MAX_EXTERNAL_USER_CACHE_SIZE = 100;
    /**
     * Accounts of externally authenticated users, keyed by login name. authorize fills it and
     * getExternalUserAccountByName reads it. It holds at most MAX_EXTERNAL_USER_CACHE_SIZE entries
     * and is touched only under cacheLock.
     */
    private LRUCache<String, UserAccount> externalUserMap = new LRUCache<String, UserAccount>(MAX_EXTERNAL_USER_CACHE_SIZE);

    /**
     * Reserved account name. validateUser rejects a new local account with this name in any letter
     * case.
     */
    private static final String USER_NAME_FOR_INTERNAL_OP_AUDIT_EVENT = "pelvemex-internal-system";

    /**
     * System property key. updateKerberosSysProperty sets it to the HTTP service principal built
     * from the SMB principal host and the DNS domain.
     */
    public static final String SPNEGO_SERVICE_PRINCIPAL = "sun.security.krb5.principal";

    // predefined roles
    private static Role adminRole = new UserRole(UserRole.Type.ADMIN.name());
    /**
     * initRoles persists these static instances when a role is missing, getFixRole returns them,
     * and isIntersectExternGroups compares against them. They are never reloaded from persistence.
     */
    private static Role systemAdminRole = new UserRole(UserRole.Type.SYSTEM_ADMIN.name());
    private static Role readonlyRole = new UserRole(UserRole.Type.READ_ONLY.name());
    private static Role pelvemexCenterRole = new UserRole(UserRole.Type.PELVEMEX_INTERNAL.name());
    private static Role serviceAccountRole = new UserRole(UserRole.Type.SERVICE_ACCOUNT.name());

    /**
     * Each Timer owns its own thread. Every reset cancels the old timer and nulls the field before
     * creating a new one, and onServerStop cancels all three.
     */
    private Timer changeAdsWinbindPasswordTimer = null;
    private Timer kinitTimer = null;
    private Timer getEntityByIdTimer = null;
    /**
     * Last-run times of the two throttled Kerberos entry points. They are kept apart so an
     * error-driven kinit does not reset the periodic throttle, and both are read and written under
     * cacheLock.
     */
    private long timeInMsSinceLastInitKerberos = 0;
    private long timeInMsSinceLastInitKerberosOnError = 0;
    /**
     * Time the last SPN list refresh started. getCifsServicePrincipalNames compares it against
     * GET_SPNS_SCHEDULE.
     */
    private volatile long timeInMsSinceLastGetSpns = 0;

    /**
     * Lower-cased cifs host names plus the SMB hostname. getCifsServicePrincipalNames returns this
     * list directly to callers.
     */
    protected volatile List<String> cifsServicePrincipalNames = new ArrayList<String>();

    /**
     * Failed local logins allowed within the window below before the account is disabled; defaults
     * to 5.
     */
    private static final int MAX_INVALID_PASSWORD_ATTEMPTS = Constants.getAsInt("pelvemex.com.rbac.disable.account.maximum.invalid.password.attempts", 5);
    /**
     * Window measured from the first failed attempt. A failure after the window has passed
     * restarts the count at 1. Defaults to 15 minutes, 900,000 ms.
     */
    private static final long MAX_TIME_FOR_ACCOUNT_DISABILITY_CHECK_IN_MS = Constants.getAsLong("pelvemex.com.rbac.disable.account.password.attempt.interval.in.ms",
            15 * 60 * 1000);

    /**
     * Period of GetEntityByIdTask; defaults to one hour, 3,600,000 ms.
     */
    private static final long GET_ENTITY_BY_ID_LONG_SCHEDULE = Constants.getAsLong("com.pelvemex.rbac.getentity.cache.ms", 60 * 60 * 1000L);
    /**
     * Period of KinitTask; defaults to four hours, 14,400,000 ms.
     */
    private static final long KINIT_LONG_SCHEDULE = Constants.getAsLong("pelvemex.hyperv.vm.wmi.kinit.long.schedule.in.msec", 60 * 60 * 4 * 1000L);
    /**
     * Minimum age of the SPN list before getCifsServicePrincipalNames refreshes it; defaults to
     * 600,000 ms. A negative value turns the refresh off.
     */
    private static final long GET_SPNS_SCHEDULE = Constants.getAsLong("pelvemex.hyperv.vm.wmi.get.spns.schedule.in.msec", 600 * 1000L);
    /**
     * When false (the default), cifs entries in test results are ignored, so the list holds only
     * the SMB hostname.
     */
    private static final boolean isGetSpnsEnabled = Constants.getAsBoolean("pelvemex.hyperv.vm.wmi.get.spns", false);

    private static final int MAXIMUM_KEYTAB_UPDATE_ATTEMPTS = Constants.getAsInt("pelvemex.ads.winbind.password.change.keytab.update.attempts", 5);
    private static final int KEYTAB_UPDATE_FAILURE_RETRY_WAIT_SECONDS = Constants.getAsInt("pelvemex.ads.winbind.password.change.keytab.update.attempts.interval.s",
            15 * 60);
    /**
     * Seconds ChangeAdsWinbindPasswordTask sleeps before its single retry; defaults to 300, and 0
     * disables the retry.
     */
    private static final int ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS = Constants.getAsInt("pelvemex.ads.winbind.password.change.failure.retry.wait.s", 5 * 60);

    /**
     * Total time budget for getThriftAuthdEntityById, including its push-and-retry; defaults to
     * 60,000 ms.
     */
    private static final long RBAC_GET_ENTITY_TIMEOUT_MS = Constants.getAsLong("com.pelvemex.rbac.getentity.total.timeout.ms", 60000L);

    /**
     * Attempts made by pushConfigHelper. The sleep below applies only after transport failures.
     */
    private static final int MAX_PUSH_CONFIG_TRIES = Constants.getAsInt("pelvemex.com.rbac.push.config.tries", 5);
    private static final int PUSH_CONFIG_RETRY_SLEEP = Constants.getAsInt("pelvemex.com.rbac.push.config.tries.sleep.ms", 1000);

    /**
     * Adapted groups are sorted only when there are fewer than this many (default 1000). Larger
     * lists keep the service's order.
     */
    private static final long ENUM_GROUPS_SORT_MAX = Constants.getAsLong("com.pelvemex.rbac.enumgroups.sort.maximum", 1000L);
    /**
     * A group enumeration larger than this (default 100,000) is returned as an empty list.
     */
    private static final long ENUM_GROUPS_RETURN_MAX = Constants.getAsLong("com.pelvemex.rbac.enumgroups.return.maximum", 100000L);

    /**
     * Creates the instance under the class lock. The constructor runs onServerStart, so the first
     * caller blocks through the whole startup. The return reads the field after the lock is
     * released.
     */
    public static RbacManager getInstance() {
        synchronized (RbacManagerImpl.class) {
            if (instance == null) {
                instance = new RbacManagerImpl();
            }
        }
        return instance;
    }

    /**
     * Subscribes to HA_BECOME_PRIMARY and FS_THRIFT_SERVER_STARTED before running startup, so
     * accept receives these events from then on.
     */
    protected RbacManagerImpl() {
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
        onServerStart();
    }

    /**
     * Order matters. Persistence reset and fixed roles and accounts come first. Winbind restarts
     * under the Platform lock. The stored config is pushed, with errors only logged. Timers are
     * rescheduled from the stored ADS config. SMB privileges are pushed only while the file system
     * accepts files. The SPNEGO property is set last. The method is synchronized, so an HA restart
     * arriving meanwhile waits.
     */
    @Override
    public synchronized void onServerStart() {
        logger.info("onServerStarted called");
        persistence.reset();
        init();

        try {
            // The lock is taken outside the inner try, so releaseLock runs only after a successful
            // acquire.
            Platform.acquireLock();
            try {
                Platform.get().restartWinbindService();
            } finally {
                Platform.releaseLock();
            }
        } catch (ExecFailedException ex) {
            logger.error("onServerStart: failed to restart WinbindService. Error: " + Log.backtrace(ex));
        }

        try {
            // A null argument makes pushConfig reload the stored config; it returns quietly when
            // none is stored.
            pushConfig(null);
        } catch (Exception ex) {
            logger.error("onServerStart: failed to push configuration to authentication service. Error: " + Log.backtrace(ex));
        }

        resetChangeAdsWinbindPasswordTimer();
        if (Util.isRealstoreAcceptingFiles()) {
            pushSMBPrivileges(getConfig());
        } else {
            // accept performs this push later, when the FS_THRIFT_SERVER_STARTED event arrives.
            logger.info("File system is not running, push pushSMBPrivileges later.");
        }
        updateKerberosSysProperty();
    }

    /**
     * Cancels the three timers only. Persistence, the event subscription and the caches are left
     * as they are, so onServerStart can run again afterwards.
     */
    @Override
    public void onServerStop() {
        cancelChangeAdsWinbindPasswordTimer();
        if (getEntityByIdTimer != null) {
            getEntityByIdTimer.cancel();
            getEntityByIdTimer = null;
        }
        if (kinitTimer != null) {
            kinitTimer.cancel();
            kinitTimer = null;
        }
    }

    /**
     * Each step has its own try, so a failed role or account upgrade does not block the others.
     * Roles are created before the fixed accounts that reference them.
     */
    protected void init() {
        logger.debug("init() starts");
        try {
            initRoles();
        } catch (Exception ex) {
            logger.error("Failed to read the group-mapping properties file: " + Log.backtrace(ex));
        }

        try {
            // Seeds the admin account with the ADMIN role. getDefaultPassword supplies the system
            // serial number, or the static fallback, for use when no legacy hash exists.
            upgradeUserAccount(FixedUserAccount.Type.ADMIN.getName(), Collections.singletonList(RestApiRoleTypes.ADMIN.name()), getDefaultPassword());
        } catch (Exception ex) {
            logger.error("Failed to upgrade admin user account: " + Log.backtrace(ex));
        }

        try {
            upgradeUserAccount(FixedUserAccount.Type.PELVEMEX_CENTER.getName(), Collections.singletonList(RestApiRoleTypes.PELVEMEX_INTERNAL.name()), getDefaultPassword());
        } catch (Exception ex) {
            logger.error("Failed to create upgrade tintricenter user account: " + Log.backtrace(ex));
        }

        try {
            // Scans /dev/shm for leftover temporary password files.
            deleteTempConfigFile("/dev/shm/");
        } catch (Exception ex) {
            Log.log(Log.Message.UI_DELETE_ADMIN_CONFIG_FILE_FAILED, Log.backtrace(ex));
        }
    }

    /**
     * Look for temporary password files in the directory and remove them.
     *
     * @param dirName directory to search
     */
    protected void deleteTempConfigFile(String dirName) {
        // Only direct children are checked. A forceDelete failure ends the loop with an
        // IOException, which is logged and not rethrown.
        try {
            File dir = new File(dirName);
            if (dir.isDirectory()) {
                logger.debug("Trying to delete temporary admin config file.");
                for (File file : dir.listFiles()) {
                    if (file.getName().startsWith(TEMP_PASSWORD_FILE_PREFIX)) {
                        FileUtils.forceDelete(file);
                        logger.debug("Temporary admin config file is deleted successfully.");
                    }
                }
            }
        } catch (IOException ex) {
            logger.warn(Log.Message.UI_DELETE_ADMIN_CONFIG_FILE_FAILED.getMessage());
            Log.log(Log.Message.UI_DELETE_ADMIN_CONFIG_FILE_FAILED, Log.backtrace(ex));
        }
    }

    /**
     * Pushes every role that getUserRoles returns, which excludes PELVEMEX_INTERNAL, together with
     * the given config. Failures are logged, never thrown.
     */
    private void pushSMBPrivileges(RbacExternalConfig smConfig) {
        try {
            getSMBPrivilegeManager().pushSMBPrivileges(getUserRoles(), smConfig, true);
        } catch (PelvemexException ex) {
            logger.error("Failed to push HyperV privileges. Error: " + Log.backtrace(ex));
        }
    }

    /**
     * Never throws. Any failure reading the serial number yields DEFAULT_PASSWORD.
     */
    private String getDefaultPassword() {
        String defaultPassword = DEFAULT_PASSWORD;
        try {
            // use system serial number as the default password for admin user
            defaultPassword = Platform.get().getSystemSerialNumber();
        } catch (Exception ex) {
            logger.error("Failed to use serial number as password. Return the static default password.");
            /*
             * capture the exception and use the default password instead
             */
        }
        return defaultPassword;
    }

    /**
     * Idempotent. Each of the five fixed roles is created from its static instance only when no
     * role with that name is stored, and createUserRole validates its external groups first.
     */
    private void initRoles() throws PelvemexException {
        logger.debug("initRoles starts");

        Role foundRole = getUserRole(RestApiRoleTypes.READ_ONLY.name());
        if (foundRole == null) {
            Role role = readonlyRole;
            createUserRole(role);
        }

        foundRole = getUserRole(RestApiRoleTypes.SYSTEM_ADMIN.name());
        if (foundRole == null) {
            Role role = systemAdminRole;
            createUserRole(role);
        }

        foundRole = getUserRole(RestApiRoleTypes.ADMIN.name());
        if (foundRole == null) {
            Role role = adminRole;
            createUserRole(role);
        }

        foundRole = getUserRole(RestApiRoleTypes.PELVEMEX_INTERNAL.name());
        if (foundRole == null) {
            Role role = pelvemexCenterRole;
            createUserRole(role);
        }

        foundRole = getUserRole(RestApiRoleTypes.SERVICE_ACCOUNT.name());
        if (foundRole == null) {
            Role role = serviceAccountRole;
            createUserRole(role);
        }
    }

    /**
     * Returns the DNS domain as the realm only for an ADS config. A null, LDAP or disabled config
     * gives null.
     */
    public static String getAdsRealmNameFromRbac(RbacExternalConfig smConfig) {
        String realmName = null;
        if (smConfig != null && smConfig.getType() == RbacExternalConfig.AuthConfigType.ADS) {
            realmName = smConfig.getDnsDomain();
        }

        return realmName;
    }

    /**
     * Applies the same rule as the static overload to the stored config, read through getConfig.
     */
    @Override
    public String getAdsRealmNameFromRbac() {
        String realmName = null;
        RbacExternalConfig smConfig = getConfig();
        if (smConfig != null && smConfig.getType() == RbacExternalConfig.AuthConfigType.ADS) {
            realmName = smConfig.getDnsDomain();
        }

        return realmName;
    }

    /**
     * Create the user account if missing, using the crypted password from PostgreSQL, and clear the old password there.
     *
     * @param username user name to upgrade
     * @param roleNames user role name list
     * @param defaultPassword password used when none is found in the database
     * @throws PelvemexException
     */
    private synchronized void upgradeUserAccount(String username, List<String> roleNames, String defaultPassword) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        // Two paths. For an existing account, a non-empty legacy hash that differs from the stored
        // one replaces it through resetPassword (already hashed, forced platform push), and the
        // legacy column is then cleared. For a new account, the legacy hash, or a fresh hash of
        // defaultPassword when there is none, creates the account; the column is cleared and
        // setAdminPassword syncs the platform.
        logger.info("upgradeUserAccount starts " + username);
        UserAccount foundAccount = getUserAccountByName(username);
        if (foundAccount != null) {
            logger.debug("upgradeUserAccount: user account is already exist, user is " + username);
            // An empty or null legacy hash means there is nothing to migrate, so the existing
            // account is left unchanged.
            String cryptedPasswordFromDatabase = getOldUserPassword(username);
            if (cryptedPasswordFromDatabase != null && cryptedPasswordFromDatabase.length() > 0) {
                if (!cryptedPasswordFromDatabase.equals(foundAccount.getPassword())) {

                    foundAccount.setPassword(cryptedPasswordFromDatabase);
                    // With the plaintext nulled, resetPassword hands a null plaintext to the
                    // platform and to persistence; only the hash is migrated.
                    foundAccount.setJcePassword(null);
                    resetPassword(foundAccount, true, true);
                }

                try {
                    // Clearing the legacy column makes the next startup take the
                    // nothing-to-migrate branch. A failure here is only logged.
                    new ClearOldUserPassword(username).execute();
                } catch (PersistenceException ex) {
                    logger.error("upgradeUserAccount: failed to clear the password in Postgres for user " + username);
                }

                logger.debug("upgradeUserAccount: reset the password for user " + username);
            }

            return;
        }

        String cryptedPasswordFromDatabase = getOldUserPassword(username);
        if (cryptedPasswordFromDatabase == null || cryptedPasswordFromDatabase.length() == 0) {
            logger.error("upgradeUserAccount: failed to get password from database, reset to default password for user account: " + username);
            // A fresh SHA-512 crypt hash of the default password, so the account is still created
            // with a usable credential.
            cryptedPasswordFromDatabase = Sha512Crypt.crypt(defaultPassword);
        }

        UserAccount account = new UserAccount("dummy", username, roleNames, false, false);
        // Throws if the name is blank or reserved, a role name is unknown, or the account already
        // exists.
        validateUser(account);
        createUserAccount(account, cryptedPasswordFromDatabase, true);

        try {
            // Catches Throwable, so a failure to clear the column never aborts the account
            // creation that just succeeded.
            new ClearOldUserPassword(username).execute();
        } catch (Throwable ex) {
            logger.error("upgradeUserAccount: failed to clear the password in Postgres for user " + username);
        }

        // Acts only for the name "admin". For the other fixed account this call has no effect.
        setAdminPassword(account, cryptedPasswordFromDatabase);
        logger.info("upgradeUserAccount: successfully upgraded user: " + username);
    }

    /**
     * Returns null when the legacy lookup throws. Callers treat that like an empty hash.
     */
    private String getOldUserPassword(String username) {
        String cryptedPasswordFromDatabase = null;
        try {
            cryptedPasswordFromDatabase = new GetPassword(username).execute();
        } catch (Exception e) {
            logger.error("upgradeUserAccount: failed to get the default password from DB. Generate a default password instead. Exception: " + Log.backtrace(e));
        }
        return cryptedPasswordFromDatabase;
    }

    /**
     * Exact, case-sensitive match against the five static roles. The shared static instance is
     * returned, not a copy made here.
     */
    public static Role getFixRole(String name) {
        if (readonlyRole.getRoleName().equals(name)) {
            return readonlyRole;
        }
        if (systemAdminRole.getRoleName().equals(name)) {
            return systemAdminRole;
        }
        if (adminRole.getRoleName().equals(name)) {
            return adminRole;
        }
        if (pelvemexCenterRole.getRoleName().equals(name)) {
            return pelvemexCenterRole;
        }
        if (serviceAccountRole.getRoleName().equals(name)) {
            return serviceAccountRole;
        }
        return null;
    }

    /**
     * Builds a new list of the stored roles without PELVEMEX_INTERNAL, matched ignoring case, so
     * that role never appears in lists built here.
     */
    @Override
    public synchronized Collection<Role> getUserRoles() {
        ArrayList<Role> result = new ArrayList<Role>();
        Collection<Role> roles = persistence.getUserRoles();
        for (Role role : roles) {
            if (RestApiRoleTypes.PELVEMEX_INTERNAL.name().equalsIgnoreCase(role.getRoleName())) {
                continue;
            }
            result.add(role);
        }

        return result;
    }

    /**
     * Returns null both when the lookup fails and when the service returns no entity. Otherwise
     * the result is a RestApiRole named after the entity.
     */
    @Override
    public Role getExternalUserRoleById(String id) {
        AuthEntity authEntity = null;
        try {
            authEntity = getThriftAuthdEntityById(id);
        } catch (PelvemexException e) {
            logger.error("getExternalUserRoleById failed:" + Log.backtrace(e));
            return null;
        }

        if (authEntity == null) {
            return null;
        }

        return adaptExternalUserRole(authEntity);
    }

    /**
     * Returns an empty list when no config is stored. On any failure it re-pushes the stored
     * config once and retries, and returns an empty list if the retry also fails.
     */
    @Override
    public Collection<Role> getExternalUserRoles() {
        if (!isConfigEnabled()) {
            return Collections.emptyList();
        }

        try {
            List<AuthEntity> groups = getAuthenticationService().enumGroups();
            return adaptExternalUserRoles(groups);
        } catch (Exception ex) {
            logExceptionNoThrow("n/a", "getExternalUserRoles", ex);
            try { // push config and retry enum again
                pushConfig(null);
            } catch (RbacException ex1) {
                logExceptionNoThrow("n/a", "getExternalUserRoles", ex1);
            } catch (GeneralSecurityException ex1) {
                logExceptionNoThrow("n/a", "getExternalUserRoles", ex1);
            } catch (IOException ex1) {
                logExceptionNoThrow("n/a", "getExternalUserRoles", ex1);
            }
            // if pushConfig throws exception or group query still fail, we want
            // to catch it and return empty list
            try {
                List<AuthEntity> groups = getAuthenticationService().enumGroups();
                return adaptExternalUserRoles(groups);
            } catch (Exception ex1) {
                logExceptionNoThrow("n/a", "getExternalUserRoles(retry)", ex1);
                return Collections.emptyList();
            }
        }
    }

    /**
     * With the defaults: 150,000 groups give an empty list, 500 groups are adapted and sorted by
     * name, and 5,000 groups are adapted but kept in service order.
     */
    private Collection<Role> adaptExternalUserRoles(Collection<AuthEntity> groups) {
        if (groups == null) {
            return Collections.emptyList();
        }

        if (groups.size() > ENUM_GROUPS_RETURN_MAX) {
            return Collections.emptyList();
        }

        List<Role> result = new ArrayList<Role>();
        for (AuthEntity entity : groups) {
            Role role = adaptExternalUserRole(entity);
            result.add(role);
        }

        if (result.size() < ENUM_GROUPS_SORT_MAX) {
            // Natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
            Collections.sort(result, new Comparator<Role>() {

                @Override
                public int compare(Role one, Role two) {
                    return one.getRoleName().compareTo(two.getRoleName());
                }
            });
        }

        return result;
    }

    /**
     * A blank id falls back to the no-argument RestApiRole constructor. The name is copied in both
     * cases.
     */
    private Role adaptExternalUserRole(AuthEntity entity) {
        if (entity == null) {
            return null;
        }

        Role role = null;
        if (StringUtils.isNotBlank(entity.getId())) {
            role = new RestApiRole(entity.getId());
        } else {
            role = new RestApiRole();
        }
        role.setRoleName(entity.getName());

        return role;
    }

    /**
     * HA_BECOME_PRIMARY runs a full stop and start and catches everything, so a failure is only
     * logged. FS_THRIFT_SERVER_STARTED performs the SMB privilege push that startup skips while
     * the file system is down.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();

        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING, "Got HA_BECOME_PRIMARY event, restarting RbacManagerService");
                onServerStop();
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, "Successfully started: RbacManagerService");
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "RbacManagerService", "Failed to start service when application becomes primary: " + Log.backtrace(t));
            }
        } else if (type == EventType.FS_THRIFT_SERVER_STARTED) {
            pushSMBPrivileges(getConfig());
        }
    }

    /**
     * Always cancels the password timer, but schedules a new one only when an ADS config is
     * stored. The kinit and entity-lookup timers are restarted only on that path.
     */
    public synchronized void resetChangeAdsWinbindPasswordTimer() {
        cancelChangeAdsWinbindPasswordTimer();
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.rbac.impl.RbacManagerImpl.resetTimer.Before");
        RbacExternalConfig config = getConfig();
        if (config != null && config.getAdsConfig() != null) {
            long period = Constants.getAdsWinbindPasswordChangeIntervalInMs();
            // The delay lines the first run up with the stored lastPasswordReset; see
            // calculateDelayAdsWinbindResetPassword.
            long delay = calculateDelayAdsWinbindResetPassword(period, config.getAdsConfig().getLastPasswordReset());

            logger.info("changeAdsWinbindPasswordTimer, delay= " + delay + ", interval= " + period);
            changeAdsWinbindPasswordTimer = new Timer();
            // java.util.Timer.schedule with a period uses fixed-delay execution, so a long run
            // pushes later runs back instead of bunching them.
            changeAdsWinbindPasswordTimer.schedule(new ChangeAdsWinbindPasswordTask(this), delay, period);
            resetKinitTimer();
            resetGetEntityByIdTimer();
        }
    }

    private synchronized void cancelChangeAdsWinbindPasswordTimer() {
        if (changeAdsWinbindPasswordTimer != null) {
            changeAdsWinbindPasswordTimer.cancel();
            changeAdsWinbindPasswordTimer = null;
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.rbac.impl.RbacManagerImpl.cancelChangeAdsWinbindTimer.After");
        }
    }

    /**
     * Runs the entity sweep immediately, then every GET_ENTITY_BY_ID_LONG_SCHEDULE ms.
     */
    private synchronized void resetGetEntityByIdTimer() {
        if (getEntityByIdTimer != null) {
            getEntityByIdTimer.cancel();
            getEntityByIdTimer = null;
        }

        long period = GET_ENTITY_BY_ID_LONG_SCHEDULE;
        logger.info("getEntityByIdTimer, period= " + period);
        getEntityByIdTimer = new Timer();
        getEntityByIdTimer.schedule(new GetEntityByIdTask(), 0, period);
    }

    /**
     * Runs kinit immediately, then every KINIT_LONG_SCHEDULE ms.
     */
    private synchronized void resetKinitTimer() {
        if (kinitTimer != null) {
            kinitTimer.cancel();
            kinitTimer = null;
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.rbac.impl.RbacManagerImpl.resetKinitTimer.Before");
        }
        long period = KINIT_LONG_SCHEDULE;
        logger.info("kinitTimer, period= " + period);
        kinitTimer = new Timer();
        kinitTimer.schedule(new KinitTask(), 0, period);
    }

    /**
     * Returns -1 when no ADS config is stored. Otherwise it returns the delay the password timer
     * would use.
     */
    public long calculateDelayAdsWinbindResetPassword() {
        RbacExternalConfig config = getConfig();
        if (config != null && config.getAdsConfig() != null) {
            long period = Constants.getAdsWinbindPasswordChangeIntervalInMs();
            return calculateDelayAdsWinbindResetPassword(period, config.getAdsConfig().getLastPasswordReset());
        }
        return -1;
    }

    /**
     * The delay is what remains of the period since the last reset, forced back to 0 when it falls
     * outside 0 to period. With a period of 1000: a reset 300 ms ago gives 700. A reset 1500 ms
     * ago gives -500, so 0 and the task runs now. A reset time 200 ms in the future gives 1200,
     * which exceeds the period, so also 0.
     */
    protected long calculateDelayAdsWinbindResetPassword(long period, long lastPasswordReset) {
        long now = System.currentTimeMillis();
        logger.debug("calculateDelayAdsWinbindResetPassword now " + now + " period " + period + " lastPasswordReset " + lastPasswordReset);
        long delay = (period - (now - lastPasswordReset));
        if (delay < 0) {
            delay = 0;
        }
        if (delay > period) {
            delay = 0;
        }
        return delay;
    }

    /**
     * Pushes and persists through internalSaveConfig, then reschedules the password timer from the
     * newly saved lastPasswordReset.
     */
    @Override
    public synchronized void saveConfig(RbacExternalConfig config) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        internalSaveConfig(config);

        resetChangeAdsWinbindPasswordTimer();
    }

    /**
     * For ADS, the password is dropped before saving and a negative lastPasswordReset is stamped
     * with the current time. Other types are saved without these changes.
     */
    private synchronized void setLastPasswordResetToJson(RbacExternalConfig config) throws PelvemexException {
        PersistedAdsConfig adsConfig = Adapter.adaptToPersistedAdsConfig(config.getAdsConfig());
        PersistedLdapConfig ldapConfig = Adapter.adaptToPersistedLdapConfig(config.getLdapConfig());
        PersistedRbacConfig persistedResult = new PersistedRbacConfig(config.getUsername(), config.getPassword(), config.isAttemptDiscovery(), config.getDnsDomain(), Adapter.adaptToPersistedAuthType(config.getType()),
                adsConfig, ldapConfig);

        if (persistedResult.getType() == PersistedRbacConfig.AuthConfigType.ADS) {
            persistedResult.setPassword(null); // don't store the password
            if (persistedResult.getAdsConfig().getLastPasswordReset() < 0) {
                persistedResult.getAdsConfig().setLastPasswordReset(System.currentTimeMillis());
            }

            persistence.saveConfig(persistedResult);
        } else {
            persistence.saveConfig(persistedResult);
        }
    }

    /**
     * The push, which may join a domain, runs before anything is saved, so a failed push leaves
     * the stored config untouched. Checked exceptions are wrapped in RbacException, keeping their
     * message.
     */
    private void internalSaveConfig(RbacExternalConfig config) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        try {
            pushConfig(config);
        } catch (RbacException ex) {
            logExceptionNoThrow("n/a", "internalSaveConfig", ex);
            throw ex;
        } catch (GeneralSecurityException ex) {
            logExceptionNoThrow("n/a", "internalSaveConfig", ex);
            String message = ex.getMessage();
            throw new RbacException(message, ex);
        } catch (IOException ex) {
            logExceptionNoThrow("n/a", "internalSaveConfig", ex);
            String message = ex.getMessage();
            throw new RbacException(message, ex);
        }

        // if write to persistence fails, throw out exception and let the next
        // thrift call correct the inconsistency
        setLastPasswordResetToJson(config);
        // The DNS domain may have changed, so the SPNEGO principal is rebuilt from the newly saved
        // config.
        updateKerberosSysProperty();
    }

    /**
     * Builds "HTTP/", then the lower-cased SMB principal host, ".", and the lower-cased DNS
     * domain. Host "Store01" with domain "Lab.Local" gives HTTP/store01.lab.local. If either part
     * is missing, the property keeps its old value and only a warning is logged.
     */
    private void updateKerberosSysProperty() {
        // get realm name and smb hostname
        PersistedRbacConfig cfg = persistence.getConfig();
        SmbSetting smb = getSmbConfig();
        if (cfg == null || StringUtils.isBlank(cfg.getDnsDomain()) || smb == null || StringUtils.isBlank(smb.getServicePrincipalHostName())) {
            logger.warn("Could not set Service Principal Name, SSO will be disabled, SMB " + (smb != null ? smb.toString() : "null") + " PersistedRbacConfig "
                    + (cfg != null ? cfg.toString() : "null"));
        } else {
            String hostName = smb.getServicePrincipalHostName();
            String spn = "HTTP/" + hostName.toLowerCase() + "." + cfg.getDnsDomain().toLowerCase();
            logger.debug("setting sysetm property for service principal name :" + spn);
            System.setProperty(SPNEGO_SERVICE_PRINCIPAL, spn);
        }
    }

    /**
     * Returns true at once when nothing is stored. Otherwise it pushes the stored config with type
     * DISABLED, stops the password timer, and deletes the stored config. The DISABLED push counts
     * as a caller-supplied config, so the rejoinDomain check applies. An RbacException from the
     * push propagates unchanged.
     */
    @Override
    public boolean deleteConfig() throws PelvemexException {
        if (!isConfigEnabled()) {
            return true;
        }

        // internalGetConfig keeps the stored password, which the push needs.
        RbacExternalConfig config = internalGetConfig();
        config.setType(RbacExternalConfig.AuthConfigType.DISABLED);

        try {
            pushConfig(config);

            cancelChangeAdsWinbindPasswordTimer();
        } catch (GeneralSecurityException ex) {
            logExceptionNoThrow("n/a", "deleteConfig", ex);
            throw new RbacPersistenceException("Failed to delete configuration in authentication service");
        } catch (IOException ex) {
            logExceptionNoThrow("n/a", "deleteConfig", ex);
            throw new RbacPersistenceException("Failed to delete configuration in authentication service");
        }

        return persistence.deleteConfig();
    }

    /**
     * Public entry point. It always includes the SMB step.
     */
    public synchronized void pushConfig(RbacExternalConfig config) throws GeneralSecurityException, IOException, RbacException {
        pushConfig(config, true);
    }

    /**
     * A null config reloads the stored one (joinDomain false) and returns if none is stored. A
     * caller-supplied config counts as a domain join and is refused unless the platform password
     * matches "rejoinDomain"; the error message treats a mismatch as a winbind password change in
     * progress. In both cases a still-matching password file is deleted afterwards, and any push
     * error is rethrown.
     */
    private synchronized void pushConfig(RbacExternalConfig config, boolean saveSmbConfig) throws GeneralSecurityException, IOException, RbacException {
        RbacExternalConfig smConfig = null;
        boolean joinDomain = false;
        if (config == null) {
            smConfig = Adapter.adaptToConfig(persistence.getConfig());
            if (smConfig == null) {
                logger.debug("pushConfig: config is null.");
                return;
            }
        } else {
            smConfig = config;
            joinDomain = true;
            try {
                Platform.acquireLock();
                if (!Platform.get().passwordMatches("rejoinDomain")) {
                    throw new RbacException("Currently changing winbind password. Please rejoin domain later.");
                }
            } finally {
                Platform.releaseLock();
            }

        }

        try {
            pushConfigHelper(smConfig, joinDomain, saveSmbConfig);
        } catch (Throwable e) {
            try {
                // Cleanup after a failed push. An ExecFailedException here is swallowed, so the
                // push error is what gets rethrown below.
                Platform.acquireLock();
                if (Platform.get().passwordMatches("rejoinDomain")) {
                    Platform.get().deletePasswordFile();
                }
            } catch (ExecFailedException e1) {
            } finally {
                Platform.releaseLock();
            }

            throw e;
        }
        try {
            Platform.acquireLock();
            if (Platform.get().passwordMatches("rejoinDomain")) {
                Platform.get().deletePasswordFile();
            }
        } catch (ExecFailedException e) {

        } finally {
            Platform.releaseLock();
        }

    }

    /*
     * Ensure synchronization as this is calling out to native code (ADS initialization)
     */
    private synchronized void thriftPushConfig(RbacExternalConfig smConfig, String shortHostName, int tries) throws RbacException, AuthenticationConfigurationException, TException {
        // Maps profile, authentication, directory-update and generic service errors to
        // RbacException with a prefix. AuthenticationConfigurationException and TException
        // propagate, so pushConfigHelper can retry them.
        try {
            logger.debug("pushConfig try " + tries + ": " + smConfig.toString());
            getAuthenticationService().configureAuthenticationServer(com.pelvemex.rbac.Adapter.adaptToConfig(smConfig, shortHostName));
        } catch (AuthenticationProfileException ex) {
            logExceptionNoThrow("n/a", "pushConfig", ex);
            throw new RbacException("Invalid Profile detected by Pelvemex OS:" + ex.getMessage());
        } catch (AuthenticationFailureException ex) {
            logExceptionNoThrow("n/a", "pushConfig", ex);
            throw new RbacException("Authentication failure detected by Pelvemex OS:" + ex.getMessage());
        } catch (ActiveDirectoryUpdateException ex) {
            logExceptionNoThrow("n/a", "pushConfig", ex);
            throw new RbacException("Update active directory failure detected by Pelvemex OS:" + ex.getMessage());
        } catch (PelvemexThriftException ex) {
            logExceptionNoThrow("n/a", "pushConfig", ex);
            throw new RbacException("Pelvemex failure: " + ex.getMessage());
        }
    }

    /**
     * Steps: require an FQDN domain, read the admin hostname, rewrite its domain part, derive the
     * short name, push with retries, then optionally push SMB settings and grant the machine
     * account super admin. Every failure after the rewrite rolls the hostname back before
     * throwing.
     */
    private synchronized void pushConfigHelper(RbacExternalConfig smConfig, boolean joinDomain, boolean saveSmbConfig) throws GeneralSecurityException, IOException, RbacException {
        if (!Util.isMatchingFQDN(smConfig.getDnsDomain())) {
            throw new RbacException("DNS domain - " + smConfig.getDnsDomain() + " is not fully qualified domain name");
        }

        // Every later failure path restores this value through rollbackAdminIpConfigHostName.
        // updateAdminIpConfigHostname throws without writing when either name is not an FQDN, so
        // that failure needs no rollback.
        String oldHostname = null;
        try {
            oldHostname = getPelvemexSystem().getAdminHostname();
        } catch (PersistenceException e) {
            logger.error("pushConfig: failed to get host name");
            logExceptionNoThrow("n/a", "pushConfig", e);
            throw new RbacException("Failed to get host name.");
        }

        /*
         * Update the hostname in AdminIpConfiguration to include the new DNS domain name.
         */
        updateAdminIpConfigHostname(oldHostname, smConfig.getDnsDomain());

        String shortHostName = null;

        try {
            // Read after the rewrite. Only the domain suffix changed, so the first label equals
            // that of the old hostname.
            shortHostName = getAdminShortHostName();
        } catch (PersistenceException ex) {
            logExceptionNoThrow("n/a", "getAdminHostname", ex);
            rollbackAdminIpConfigHostName(oldHostname);
            throw new RbacException("Host name retrieval failed: " + ex.toString());
        }

        int tries = 0;
        boolean pushed = false;

        try {
            // Retry pushing configuration into thrift.
            do { // note the variable "tries" is incremented within the block
                //
                // Retry on configuration and transport (TException) failures
                //
                try {
                    // Trace with the default of 5 tries: a configuration error on tries 1 to 4
                    // retries at once, while a transport error first sleeps 1000 ms. A failure on
                    // try 5 throws RbacException. A success sets pushed and breaks out of the
                    // loop.
                    tries++;
                    thriftPushConfig(smConfig, shortHostName, tries);
                    pushed = true;
                    break;
                } catch (AuthenticationConfigurationException ex) {
                    if (tries == MAX_PUSH_CONFIG_TRIES) {
                        logExceptionNoThrow("n/a", "pushConfig", ex);
                        throw new RbacException("Invalid configuration detected by Pelvemex OS:" + ex.getMessage());
                    }
                    // otherwise retry
                } catch (TException ex) {
                    // Sleep before retrying
                    try {
                        Thread.sleep(PUSH_CONFIG_RETRY_SLEEP);
                    } catch (InterruptedException ex2) {
                        // Wraps the interruption so it becomes the cause of the RbacException,
                        // which the outer catch turns into a hostname rollback.
                        throw new RbacException(ex2); // has to be the root cause as subexception
                    }

                    if (tries == MAX_PUSH_CONFIG_TRIES) {
                        logExceptionNoThrow("n/a", "pushConfig", ex);
                        if (ex.getMessage() != null) {
                            throw new RbacException("Authentication Service Transport failure:" + ex.getMessage());
                        }
                        throw new RbacException("Authentication Service Transport failure:" + ex.toString());
                    }
                    // otherwise retry
                }
            } while (tries < MAX_PUSH_CONFIG_TRIES);
        } catch (RbacException ex) {
            rollbackAdminIpConfigHostName(oldHostname);
            throw ex;
        }

        assert pushed : "pushConfig tries exceeded: " + tries + " of " + MAX_PUSH_CONFIG_TRIES;

        // Reached with pushed false only when the loop ends without throwing, which needs
        // MAX_PUSH_CONFIG_TRIES below 1. For 0: one failed try, tries 1 never equals 0 so nothing
        // throws, and 1 < 0 ends the loop.
        if (!pushed) {
            rollbackAdminIpConfigHostName(oldHostname);
            throw new RbacException("Exceeded pushConfig try count: " + tries + " of " + MAX_PUSH_CONFIG_TRIES);
        }

        // Callers of pushConfig(null, false) skip this block. That is how setServicePrincipalName
        // re-pushes config without recursing through pushSmbConfig and resetServicePrincipalName
        // back into itself.
        if (saveSmbConfig) {
            try {
                pushSmbConfig(smConfig, shortHostName);
            } catch (Exception ex) {
                try {
                    // On an SMB failure the external config is disabled, with its own errors
                    // ignored, and the hostname is rolled back. When a re-push of the stored
                    // config fails in the platform, a weekly-throttled log separates clock skew
                    // from SPN failures by the message text.
                    deleteConfig();
                } catch (Exception e) {
                }
                rollbackAdminIpConfigHostName(oldHostname);
                if (!joinDomain && ex instanceof ExecFailedException) {
                    if (StringUtils.isNotBlank(ex.getMessage()) && ex.getMessage().contains("Clock skew")) {
                        LogThrottler.logWeekly(Log.Message.ACTIVE_DIRECTORY_FAIL_CLOCK_SKEW, ex.getMessage());
                    } else {
                        LogThrottler.logWeekly(Log.Message.ACTIVE_DIRECTORY_FAIL_SERVICE_PRINCIPAL_NAME, ex.getMessage());
                    }
                }
                throw new RbacException(ex);
            }

            // Make required ACL and role updates all-or-nothing,
            // without throwing exceptions for changes to SMB configuration.
            //
            try {
                // The super admin grant is best effort. Its errors are logged, and the config push
                // still counts as done.
                grantVmstoreSuperAdminRole(smConfig, shortHostName);
            } catch (Throwable ex) {
                logger.error(ex.getMessage() + " Reason: " + Log.backtrace(ex));
            }
        }
    }

    /**
     * Keeps the first label and replaces the rest. "vm1.old.lab" with domain "new.lab" becomes
     * "vm1.new.lab" and is written. "VM1.NEW.LAB" with "new.lab" is equal ignoring case, so
     * nothing is written. The computed name is returned either way.
     */
    protected String updateAdminIpConfigHostname(String hostname, String dnsDomain) throws RbacException {
        if (StringUtils.isBlank(dnsDomain) || !Util.isMatchingFQDN(dnsDomain)) {
            logger.error("updateAdminIpConfigHostname:Can not update the hostname: DNS domain - '" + dnsDomain + "' is empty or invalid.");
            throw new RbacException("Can not update the hostname: DNS domain - '" + dnsDomain + "' is empty or invalid.");
        }

        if (StringUtils.isBlank(hostname) || !Util.isMatchingFQDN(hostname)) {
            logger.error("updateAdminIpConfigHostname:Can not update the hostname: Admin hostname - '" + hostname + "' is empty or invalid.");
            throw new RbacException("Can not update the hostname: Admin hostname - '" + hostname + "' is empty or invalid.");
        }

        String newHostNameHeader = hostname.split("\\.")[0];
        String newHostName = newHostNameHeader + "." + dnsDomain;
        if (newHostName.equalsIgnoreCase(hostname)) {
            logger.debug("updateAdminIpConfigHostname: hostname is unchanged, no need to update hostname.");
        } else {
            try {
                getPelvemexSystem().setAdminIpConfigrationHostName(newHostName);
            } catch (PelvemexSystem.ConfigurationException ex) {
                logExceptionNoThrow("n/a", "updateAdminIpConfigHostname", ex);
                throw new RbacException("Can not update the hostname: Failed to set the new host name - '" + newHostName + "'.");
            }
            logger.debug("updateAdminIpConfigHostname: host name is updated. New host name: " + newHostName + ".");
        }
        return newHostName;
    }

    /**
     * Writes the old hostname unconditionally, even when it was never changed. A failure becomes
     * RbacException.
     */
    protected String rollbackAdminIpConfigHostName(String oldHostName) throws RbacException {
        try {
            getPelvemexSystem().setAdminIpConfigrationHostName(oldHostName);
        } catch (PelvemexSystem.ConfigurationException ex) {
            logExceptionNoThrow("n/a", "rollbackAdminIpConfigHostName", ex);
            throw new RbacException("Can not roll back the hostname: Failed to save admin ip configuration.");
        }
        logger.debug("rollbackAdminIpConfigHostName: host name is set to be " + oldHostName + ".");
        return oldHostName;
    }

    /**
     * Decides the previous SMB name that is later passed to updateKeytabTool. A blank new name
     * takes both stored values. The same name keeps the stored previous name. A new name makes the
     * stored one previous: stored "a.lab" replaced by "b.lab" records "a.lab". getSmbConfig never
     * returns null, so the outer check always passes.
     */
    private void setOldServicePrincipalName(SmbSetting config) {
        SmbSetting oldSetting = getSmbConfig();
        if (oldSetting != null) {
            // if no smbHostName supplied, use the one in database.
            if (StringUtils.isBlank(config.getSmbHostName())) {
                config.setSmbHostName(oldSetting.getSmbHostName());
                config.setOldServicePrincipalHostName(oldSetting.getOldServicePrincipalHostName());
            } else { // new smbHostName supplied
                if (config.getSmbHostName().equals(oldSetting.getSmbHostName())) { // if smbHostName the same, update the config with the old config settings
                    config.setSmbHostName(oldSetting.getSmbHostName());
                    config.setOldServicePrincipalHostName(oldSetting.getOldServicePrincipalHostName());
                } else { // if smbHostName different, set the previous old SPN to the current smbHostName.
                    config.setOldServicePrincipalHostName(oldSetting.getSmbHostName());
                }
            }
        }
    }

    /**
     * When no principal host is stored, the short admin hostname is used and saved, so later calls
     * reuse it. Either way the keytab is updated with the new password, the stored SMB names and
     * the ADS realm.
     */
    @Override
    public void updateKeyTabTool(String newPassword) throws ExecFailedException, PelvemexException {
        String realmName = getAdsRealmNameFromRbac();
        SmbSetting config = getSmbConfig();

        if (config != null) {
            if (StringUtils.isBlank(config.getServicePrincipalHostName())) {
                String shortHostName = null;

                try {
                    shortHostName = getAdminShortHostName();
                } catch (PersistenceException ex) {
                    logExceptionNoThrow("n/a", "getAdminHostname", ex);
                    throw new RbacException("Host name retrieval failed: " + ex.toString());
                }

                Platform.get().updateKeytabTool(config.getSmbHostName(), config.getOldServicePrincipalHostName(), realmName, shortHostName, newPassword);
                config.setServicePrincipalHostName(shortHostName);

                persistence.saveSmbConfig(config);
            } else {
                Platform.get().updateKeytabTool(config.getSmbHostName(), config.getOldServicePrincipalHostName(), realmName, config.getServicePrincipalHostName(), newPassword);
            }

        }
    }

    /**
     * Does nothing for a blank principal. A false return from the service becomes RbacException.
     * Configuration and transport errors propagate for the caller's retry. Other errors are
     * wrapped, with a domain-change hint when the principal does not contain the realm, as for
     * "smb.old.lab" with realm "new.lab".
     */
    private void setServicePrincipal(String currentPrincipalName, String shortName, String realm) throws PelvemexException, AuthenticationConfigurationException, TException {
        if (StringUtils.isNotBlank(currentPrincipalName)) {
            logger.debug("thrift API: setServicePrincipal--> currentPrincipalName: " + currentPrincipalName + " shortName: " + shortName + " realm: " + realm);

            try {
                if (!getAuthenticationService().setServicePrincipal(currentPrincipalName, shortName, realm)) {
                    throw new RbacException("Setting SMB hostname returned an unexpected error.");
                }
            } catch (AuthenticationConfigurationException | TException ex) {
                throw ex;
            } catch (Exception ex) {
                if (StringUtils.isNotBlank(currentPrincipalName) && !currentPrincipalName.toLowerCase().contains(realm.toLowerCase())) {
                    throw new RbacException(ex.getMessage() + ". Remember to clear your SMB hostname settings first before changing domains.");
                } else {
                    throw new RbacException(ex.getMessage());
                }
            }
        }
    }

    /**
     * The keytab is updated with a null password both before and after the principal change. On a
     * configuration or transport error, the stored config is re-pushed without the SMB step and
     * the change is retried once.
     */
    private void setServicePrincipalName(String currentPrincipalName, String previousPrincipalName, String realm, String shortName) throws ExecFailedException, PelvemexException {
        Platform.get().updateKeytabTool(currentPrincipalName, previousPrincipalName, realm, shortName, null);

        try {
            setServicePrincipal(currentPrincipalName, shortName, realm);
        } catch (AuthenticationConfigurationException | TException ex) {
            // reset the config and retry
            logger.debug("thrift API: setServicePrincipal failed, trying once more.");
            try {
                // Passing false skips pushSmbConfig, which would otherwise call back into this
                // method.
                pushConfig(null, false);
            } catch (Throwable ex2) {
                logExceptionNoThrow("n/a", "authenticate(retry)", ex);
                throw new RbacException("Thrift API setServicePrincipal failed while pushing config: " + ex2.getMessage());
            }

            try {
                setServicePrincipal(currentPrincipalName, shortName, realm);
            } catch (Throwable ex2) {
                logExceptionNoThrow("n/a", "authenticate(retry)", ex);
                throw new RbacException(ex);
            }
        }

        Platform.get().updateKeytabTool(currentPrincipalName, previousPrincipalName, realm, shortName, null);
    }

    /**
     * The SMB config is read before the instance lock is taken. The principal is set for the
     * stored names, the short host is recorded, and saveSmbConfig persists it; that call may run
     * setServicePrincipalName again when an SMB hostname and an ADS realm exist.
     */
    @Override
    public void resetServicePrincipalName(String realmName, String shortHostName) throws ExecFailedException, PelvemexException {
        SmbSetting config = getSmbConfig();
        synchronized (this) {
            assert config != null : "Attempted to reset service principal name with invalid SMB settings.";

            setServicePrincipalName(config.getSmbHostName(), config.getOldServicePrincipalHostName(), realmName, shortHostName);

            config.setServicePrincipalHostName(shortHostName);

            saveSmbConfig(config);
        }
    }

    /**
     * Keeps the stored id and lower-cases the hostname, which must be an FQDN or
     * IllegalArgumentException is thrown. It updates the principal when an ADS realm exists,
     * pushes only the supplied fields to the file share service, then persists. A push failure
     * leaves persistence unchanged.
     */
    @Override
    public synchronized void saveSmbConfig(SmbSetting config) throws ExecFailedException, PelvemexException {
        assert (config != null) : "Attempted to saved invalid SMB settings.";

        SmbSetting setting = getSmbConfig();
        // keep the id stored in database
        config.setId(setting.getId());

        SmbServerSetting thriftSetting = new SmbServerSetting();

        // A blank hostname leaves the hostname and principal out of the request. Each supplied
        // value is sent with its set flag at 1; fields not supplied keep the flag at 0.
        if (StringUtils.isNotBlank(config.getSmbHostName())) {
            config.setSmbHostName(config.getSmbHostName().toLowerCase());
            if (!Util.isMatchingFQDN(config.getSmbHostName())) {
                throw new IllegalArgumentException("Failed to set SMB settings: SMB hostname \"" + config.getSmbHostName() + "\" is not a fully qualified domain name.");
            }
            thriftSetting.setSetSmbDataPathHostname(1);
            thriftSetting.setSmbDataPathHostname(config.getSmbHostName());

            setOldServicePrincipalName(config);

            String realmName = getAdsRealmNameFromRbac();

            if (StringUtils.isNotBlank(realmName)) {
                setServicePrincipalName(config.getSmbHostName(), config.getOldServicePrincipalHostName(), realmName, config.getServicePrincipalHostName());
                logger.info("Service Principal Name reset");
            }
        }

        // Null means not supplied, so the encrypt and reject flags are pushed only when given.
        if (config.isEncryptData() != null) {
            thriftSetting.setEncryptData(config.isEncryptData());
            thriftSetting.setSetEncryptData(1);
        }

        if (config.isRejectUnencryptedAccess() != null) {
            thriftSetting.setRejectUnencryptedAccess(config.isRejectUnencryptedAccess());
            thriftSetting.setSetRejectUnencryptedAccess(1);
        }

        try {
            getFileShareService().setSmbServerSetting(thriftSetting);
        } catch (PelvemexThriftException ex) {
            logExceptionNoThrow("n/a", "saveSmbConfig", ex);
            throw new RbacException("Thrift API setSmbServerSetting failed: " + ex.getMessage());
        } catch (TException ex) {
            logExceptionNoThrow("n/a", "saveSmbConfig", ex);
            throw new RbacException("Thrift API setSmbServerSetting failed: " + ex.getMessage());
        }

        logger.info("Smb setting pushed to filesystem via thrift");
        persistence.saveSmbConfig(config);
    }

    /**
     * Passes the SMB hostname as the principal name. Configuration or transport errors trigger a
     * re-push and one retry; all other failures become RbacException.
     */
    @Override
    public List<HypervisorHost> hypervHostsList() throws PelvemexException {
        String servicePrincipalName = getSmbConfig().getSmbHostName();
        List<com.pelvemex.ipc.generated.HypervisorHost> hosts = new ArrayList<com.pelvemex.ipc.generated.HypervisorHost>();
        try {
            hosts = getAuthenticationService().hypervHostsList(servicePrincipalName);
            return com.pelvemex.rbac.Adapter.adaptToHypervisorHosts(hosts);
        } catch (AuthenticationConfigurationException | TException ex) {
            logExceptionNoThrow("n/a", "hypervHostsList", ex);
            try { // push config and retry
                pushConfig(null);
            } catch (Throwable ex1) {
                logExceptionNoThrow("n/a", "authenticate(retry)", ex1);
                throw new RbacException("Thrift API hypervHostsList failed while pushing config: " + ex1.getMessage());
            }

            try {
                hosts = getAuthenticationService().hypervHostsList(servicePrincipalName);
                return com.pelvemex.rbac.Adapter.adaptToHypervisorHosts(hosts);
            } catch (Throwable ex1) {
                logExceptionNoThrow("n/a", "hypervHostsList", ex1);
                throw new RbacException("Thrift API hypervHostsList failed after retry: " + ex1.getMessage());
            }
        } catch (Throwable ex) {
            logExceptionNoThrow("n/a", "hypervHostsList", ex);
            throw new RbacException("Thrift API hypervHostsList failed: " + ex.getMessage());
        }
    }

    /**
     * @return smb configuration from persistence or a new instance if persistence didn't find the info This might be the case of fresh installation.
     */
    @Override
    public SmbSetting getSmbConfig() {
        // Never returns null. While the file system accepts files, the live encrypt and reject
        // flags overwrite the stored ones and are saved, so every call can write to persistence.
        // Otherwise the stored values are returned as they are.
        SmbSetting config = persistence.getSmbConfig();
        if (config == null) {
            config = new SmbSetting();
        }

        SmbServerSetting newSetting = null;
        if (Util.isRealstoreAcceptingFiles()) {
            try {
                newSetting = getFileShareService().getSmbServerSetting();
            } catch (Throwable ex) {
                logExceptionNoThrow("n/a", "getSmbServerSetting", ex);
            }
        } else {
            logger.info("This is a secondary controller, run getSmbServerSetting when it becomes primary.");
        }

        if (newSetting != null) {
            config.setEncryptData(newSetting.isEncryptData());
            config.setRejectUnencryptedAccess(newSetting.isRejectUnencryptedAccess());

            try {
                persistence.saveSmbConfig(config);
            } catch (PelvemexException ex) {
                logExceptionNoThrow("n/a", "getSmbServerSetting", ex);
            }
        }

        return config;
    }

    /**
     * Runs kinit only if throttleInterval ms have passed since the last error-driven run. With
     * 60,000 and a last run at t=0, a call at 30,000 returns false and a call at 70,000 runs
     * kinit. The timestamp is set only after kinit succeeds, so after a failure the next call
     * tries again.
     */
    public boolean initKerberosTicketOnError(long throttleInterval) throws PelvemexException {
        synchronized (cacheLock) {
            if (System.currentTimeMillis() > timeInMsSinceLastInitKerberosOnError + throttleInterval) {
                initKerberosTicket();
                timeInMsSinceLastInitKerberosOnError = System.currentTimeMillis();
                return true;
            }

            return false;
        }
    }

    /**
     * Same throttle, on its own timestamp. KinitTask passes 0, so kinit runs unless called twice
     * within the same millisecond.
     */
    protected boolean initKerberosTicket(long throttleInterval) throws PelvemexException {
        synchronized (cacheLock) {
            if (System.currentTimeMillis() > timeInMsSinceLastInitKerberos + throttleInterval) {
                initKerberosTicket();
                timeInMsSinceLastInitKerberos = System.currentTimeMillis();
                return true;
            }

            return false;
        }
    }

    @Override
    public String initKerberosTicket() throws RbacException {
        String shortHostName = null;
        String realmName = null;

        try {
            RbacExternalConfig smConfig = internalGetConfig();
            shortHostName = getSmbConfig().getServicePrincipalHostName(); // we need this to read the correct entry in keytab
            if (smConfig != null && smConfig.getDnsDomain() != null) {
                realmName = smConfig.getDnsDomain();
            }

            if (StringUtils.isBlank(shortHostName) || StringUtils.isBlank(realmName)) {
                throw new RbacException("Failed to retrieve short host name and realm name. Please set the SMB hostname and join a domain.");
            }

            // initKerberos() shells out to the system so block here.
            Platform.acquireLock();
            try {
                Platform.get().initKerberosTicket(realmName, shortHostName);
            } finally {
                Platform.releaseLock();
            }
        } catch (Throwable ex) {
            logExceptionNoThrow("n/a", "initKerberosTicket", ex);
            throw new RbacException("Failed to init Kerberos ticket: " + ex.getMessage(), ex);
        }

        StringBuilder ret = new StringBuilder();
        ret.append(shortHostName.toUpperCase());
        ret.append("@");
        ret.append(realmName.toUpperCase());

        userFromKeytab = ret.toString();
        return ret.toString();
    }

    /**
     * Acts only on the primary, with a running file system and an ADS config. It looks up the
     * machine account shortHostName plus "$" (for example store01$), adds its SID to the ADMIN
     * role's external groups and drops the previously stored SID. It then saves the role and
     * pushes SMB privileges, and finally records the new SID in the SMB settings.
     */
    private void grantVmstoreSuperAdminRole(RbacExternalConfig smConfig, String shortHostName) throws PelvemexException {
        if (!HaManager.isPrimary()) {
            /*
             * on secondary do not grant super admin access role's external group got synced over
             */
            logger.debug("Skipping grantVmstoreSuperAdminRole on secondary controller.");
            return;
        }
        if (!Util.isRealstoreAcceptingFiles()) {
            logger.info("File system is not running, grantVmstoreSuperAdminRole later.");
            return;
        }

        // only if auth type is AuthConfigType.ADS
        if (smConfig != null && smConfig.getType() == RbacExternalConfig.AuthConfigType.ADS) {
            com.pelvemex.rbac.model.AuthEntity sid = null;

            // Retrieve SID of this vmstore host machine.
            try {
                logger.debug("grantVmstoreSuperAdminRole: attempting to grant super admin access to " + shortHostName + "$");
                sid = getEntityByName(shortHostName + "$");

                assert sid != null : "Failed to retrieve ID from getEntityByName";
                assert sid.getId() != null : "Failed to retrieve SID from getEntityByName";
            } catch (PelvemexException ex) {
                throw ex;
            }

            // Retrieve the super admin role.
            Role role = getUserRole(RestApiRoleTypes.ADMIN.name());

            assert role != null : "Failed to retrieve super admin role";
            Collection<String> groups = role.getExternalGroups();
            assert groups != null : "Failed to retrieve external groups from super admin role";

            // The role already lists the SID, so only the SMB settings are brought in line.
            if (groups.contains(sid.getId())) {
                // SID already listed as super admin group for this host,
                // but we need to store it in the SMB settings.
                setSmbSid(sid.getId());
                logger.warn("grantVmstoreSuperAdminRole exiting without updates due to pre-existing SID: " + sid.getId() + " in " + groups);
                return;
            }

            // add new SID as a group in super admin role.
            groups.add(sid.getId());

            // attempt to remove old SID and quit if the old and
            // new SIDs are matching.
            SmbSetting smbConfig = getSmbConfig();
            assert smbConfig != null : "Failed to retrieve smbConfig";
            // The stored SID equals the new one, so the method returns before saving the role.
            if ((smbConfig != null) && (smbConfig.getVmstoreSid() != null)) {
                if (smbConfig.getVmstoreSid().equals(sid.getId())) {
                    logger.warn("grantVmstoreSuperAdminRole exiting without updates due to same SID: " + sid.getId() + ", group: " + groups);
                    return;
                }
                // Replaces rather than accumulates: with stored SID S1 and new SID S2, the groups
                // end up with S2 and without S1.
                groups.remove(smbConfig.getVmstoreSid());
            }

            // update super admin role with simpler internal API.
            role.setExternalGroups(groups);
            try {
                // Pushes SMB privileges with this config, then persists the updated role.
                updateUserRoleHelper(role, smConfig, true);
            } catch (PelvemexException ex) {
                throw ex;
            }

            // update SMB settings with new SID.
            setSmbSid(sid.getId());
        }
    }

    /**
     * Goes through saveSmbConfig, so it also re-pushes SMB server settings and may reset the
     * principal.
     */
    private void setSmbSid(String sid) throws PelvemexException, ExecFailedException {
        SmbSetting setting = getSmbConfig();
        setting.setVmstoreSid(sid);
        saveSmbConfig(setting);
    }

    /**
     * Acts only for an ADS config that carries a password. Any other config leaves SMB settings
     * alone.
     */
    private void pushSmbConfig(RbacExternalConfig smConfig, String shortHostName) throws RbacException, ExecFailedException {
        if (smConfig == null || smConfig.getType() != RbacExternalConfig.AuthConfigType.ADS || smConfig.getPassword() == null) {
            return;
        }

        String realmName = null;
        String shortDomain = null;
        if (smConfig.getAdsConfig() != null) {
            realmName = smConfig.getDnsDomain();
        }

        SmbServerSetting thriftSetting = new SmbServerSetting();

        if (!StringUtils.isBlank(realmName)) {
            // Each value is sent together with its set flag at 1.
            thriftSetting.setSetDnsAuthenticationDomain(1);
            thriftSetting.setDnsAuthenticationDomain(realmName);
            // The first label of the realm becomes the NetBIOS workgroup: "corp.lab.local" gives
            // "corp".
            String[] parts = realmName.split("\\.");
            if (parts.length != 0) {
                shortDomain = parts[0];
            }
        }

        if (!StringUtils.isBlank(shortDomain)) {
            thriftSetting.setSetNetBIOSWorkgroupName(1);
            thriftSetting.setNetBIOSWorkgroupName(shortDomain);
        }

        // Reset the service principal name.
        try {
            if (!StringUtils.isBlank(shortHostName) && !StringUtils.isBlank(realmName)) {
                // The principal is reset before the workgroup and domain are pushed. A platform
                // failure is rethrown unchanged, so pushConfigHelper can check its message for
                // clock skew.
                resetServicePrincipalName(realmName, shortHostName);
            }
        } catch (ExecFailedException ex) {
            logExceptionNoThrow("n/a", "resetServicePrincipalName", ex);
            throw ex;
        } catch (PelvemexException ex) {
            logExceptionNoThrow("n/a", "resetServicePrincipalName", ex);
            throw new RbacException("Reset Service PrincipalName failed: " + ex.getMessage());
        }

        if (!StringUtils.isBlank(shortHostName)) {
            thriftSetting.setSetShortHostname(1);
            thriftSetting.setShortHostname(shortHostName);
        }

        // The short hostname alone does not trigger a push. It is sent only together with the
        // workgroup or domain.
        if (thriftSetting.getSetNetBIOSWorkgroupName() != 0 || thriftSetting.getSetDnsAuthenticationDomain() != 0) {
            try {
                getFileShareService().setSmbServerSetting(thriftSetting);
            } catch (PelvemexThriftException ex) {
                logExceptionNoThrow("n/a", "pushSmbConfig", ex);
                throw new RbacException("Pelvemex failure.");
            } catch (TException ex) {
                logExceptionNoThrow("n/a", "pushSmbConfig", ex);
                throw new RbacException("Authentication failure.");
            }
        }
    }

    /**
     * Outside callers always get an empty password. Internal code that needs the password uses
     * internalGetConfig.
     */
    @Override
    public RbacExternalConfig getConfig() {
        RbacExternalConfig config = internalGetConfig();
        if (config != null) {
            config.setPassword(""); // clear password
        }
        return config;
    }

    /**
     * Returns null both when nothing is stored and when adapting the stored form fails.
     */
    RbacExternalConfig internalGetConfig() {
        PersistedRbacConfig persistedResult = persistence.getConfig();
        if (persistedResult == null) {
            return null;
        }

        try {
            return Adapter.adaptToConfig(persistedResult);
        } catch (Exception ex) {
            logExceptionNoThrow("n/a", "getConfig", ex);
            return null;
        }
    }

    /**
     * Any stored config counts, whatever its type.
     */
    private boolean isConfigEnabled() {
        if (persistence.getConfig() == null) {
            return false;
        }
        return true;
    }

    /**
     * Public form. The password is treated as plaintext.
     */
    @Override
    public synchronized UserAccount createUserAccount(UserAccount account, String password) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        return createUserAccount(account, password, false);
    }

    /**
     * Puts the password on the account and lets persistence store it. The flag tells persistence
     * whether the value is already a hash.
     */
    protected synchronized UserAccount createUserAccount(UserAccount account, String password, boolean passwordAlreadyEncrypted) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        account.setPassword(password);
        return persistence.createUserAccount(account, passwordAlreadyEncrypted);
    }

    /**
     * Checks in order: blank name, missing roles, unknown role name, existing account, reserved
     * name. The first failure throws.
     */
    @Override
    public void validateUser(UserAccount account) throws RbacException {
        if (StringUtils.isBlank(account.getName())) {
            logger.error("createUserAccount: blank user name is invalid");
            throw new RbacException("user name is invalid");
        }

        if (account.getRoleNames() == null || account.getRoleNames().isEmpty()) {
            logger.error("createUserAccount: user role is invalid");
            throw new RbacException("user role is invalid");
        }

        for (String roleName : account.getRoleNames()) {
            if (UserRole.typeFromRoleName(roleName) == null) {
                throw new RbacException("invalid role name: " + roleName);
            }
        }

        if (getUserAccountByName(account.getName()) != null) {
            logger.error("createUserAccount: user name already exist");
            throw new RbacException("user name already exist");
        }

        if (getInternalOpAuditEventUserName().equalsIgnoreCase(account.getName())) {
            logger.error("createUserAccount: user name is reserved.");
            throw new RbacException("user name '" + account.getName() + "' is reserved.");
        }
    }

    /**
     * The admin account is exempt. Other accounts must meet the strictness rules and differ from
     * their current stored password.
     */
    @Override
    public void validatePassword(UserAccount account, String password) throws RbacException {
        // Skip the password validation for the admin user.
        if (!(FixedUserAccount.Type.ADMIN.getName().equals(account.getName()))) {
            try {
                // Check the password strictness
                RbacUtil.validatePasswordStrictness(password);
                // Check if Password does not match existing Password, if any.
                String oldPassword = getUserPassword(account.getName());
                // Sha512Crypt.verifyPassword checks the candidate against the stored hash, so
                // reuse is caught without the old plaintext.
                if (oldPassword != null && Sha512Crypt.verifyPassword(password, oldPassword)) {
                    throw new RbacException("new password cannot be same as the previous password.");
                }
            } catch (RbacException re) {
                logger.error(re.getMessage() + " Reason: " + Log.backtrace(re));
                throw re;
            }
        }
    }

    @Override
    public UserAccount deleteUserAccount(UserAccount account) throws PelvemexException {
        return persistence.deleteUserAccount(account);
    }

    @Override
    public UserAccount getUserAccountById(String uuid) {
        return persistence.getUserAccountById(uuid);
    }

    @Override
    public UserAccount getUserAccountByName(String username) {
        // will return null if not found
        return persistence.getUserAccountByName(username);
    }

    /**
     * Finds only users cached by a successful external authorize. authenticate drops the entry
     * before each external attempt, and the bounded cache can lose entries.
     */
    @Override
    public UserAccount getExternalUserAccountByName(String username) {
        UserAccount account = null;
        synchronized (cacheLock) {
            account = externalUserMap.get(username);
        }
        return account;
    }

    @Override
    public Collection<UserAccount> getUserAccounts() {
        return persistence.getUserAccounts();
    }

    /**
     * For the two fixed accounts, the deletable and disabled flags may not be set to true, and the
     * fixed role must stay among the role names. Admin with [READ_ONLY] is refused; admin with
     * [ADMIN, READ_ONLY] is accepted. Null flags pass.
     */
    @Override
    public UserAccount updateUserAccount(UserAccount account) throws PelvemexException {
        if (StringUtils.isBlank(account.getName())) {
            logger.error("updateUserAccount: account name is invalid.");
            throw new RbacException("account name is invalid");
        }

        if (account.getRoleNames() == null || account.getRoleNames().isEmpty()) {
            logger.error("updateUserAccount: account role is invalid.");
            throw new RbacException("account role is invalid");
        }

        /*
         * no one should be allowed to modify roles and allowDeletion of default user "admin"
         */
        // update allowDeletion is not supported
        if (FixedUserAccount.Type.ADMIN.getName().equals(account.getName())
                || FixedUserAccount.Type.PELVEMEX_CENTER.getName().equals(account.getName())) {

            if (Boolean.TRUE.equals(account.getIsDeletable())) {
                throw new RbacException("Operation is unsupported, cannot set default admin user deletable.");
            }

            if (Boolean.TRUE.equals(account.getIsDisabled())) {
                throw new RbacException("Operation is unsupported, cannot disabled default admin user");
            }

            if (FixedUserAccount.Type.ADMIN.getName().equals(account.getName())) {
                Collection<String> fixedRole = new ArrayList<String>();
                fixedRole.add(adminRole.getRoleName());
                // CollectionUtils.intersection is empty only when the fixed role name is absent
                // from the requested roles.
                if (CollectionUtils.intersection(account.getRoleNames(), fixedRole).isEmpty()) {
                    throw new RbacException("Operation is unsupported, cannot change role for default admin user");
                }
            }

            if (FixedUserAccount.Type.PELVEMEX_CENTER.getName().equals(account.getName())) {
                Collection<String> fixedRole = new ArrayList<String>();
                fixedRole.add(pelvemexCenterRole.getRoleName());
                if (CollectionUtils.intersection(account.getRoleNames(), fixedRole).isEmpty()) {
                    throw new RbacException("Operation is unsupported, cannot change role for default tintricenter user");
                }
            }
        }

        return persistence.updateUserAccount(account);
    }

    /**
     * Refused during an HA upgrade and for unknown or external users. The new hash is either taken
     * as given or computed from the plaintext. If nothing changed and no push is forced, the
     * stored account is returned untouched. Otherwise the platform is updated (admin only), then
     * persistence.
     */
    @Override
    public UserAccount resetPassword(UserAccount account, boolean passwordAlreadyEncrypted, boolean forcePlatformPush) throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        if (HaManager.isUpgradingHa()) {
            throw new RbacException("Upgrade is in progress");
        }
        if (StringUtils.isBlank(account.getName())) {
            logger.error("resetPassword: user account is invalid");
            throw new RbacException("user account is invalid");
        }

        // On the already-encrypted path, account.getPassword() is the hash, and that value is what
        // gets validated here.
        UserAccountManagement.validatePassword(account.getPassword());

        UserAccount pAccount = persistence.getUserAccountByName(account.getName());
        if (pAccount == null) {
            logger.error("resetPassword: account is invalid or user is external. Account is " + account.getName());
            throw new RbacException("Could not find the user or (external) user is not allowed to change password");
        }

        String hashedPassword = null;
        String plainTextPassword = account.getJcePassword();
        if (passwordAlreadyEncrypted) {
            logger.debug("Credentials already crypted for user: " + account.getName());
            hashedPassword = account.getPassword();
            if (hashedPassword == null || !Sha512Crypt.verifyHashTextFormat(hashedPassword)) {
                logger.debug("Admin hashed credentials are either null or not a verified SHA512 ");
            }
        } else {
            // For admin, the plaintext is also kept as the JCE password, so setAdminPassword can
            // pass it to the platform and the HA peer.
            if ("admin".equals(account.getName())) {
                plainTextPassword = account.getPassword();
                account.setJcePassword(plainTextPassword);
            }

            logger.debug("Generating hash credentials for user: " + account.getName());
            hashedPassword = Sha512Crypt.crypt(account.getPassword());
        }

        // Only a warning; the reset continues.
        if (org.apache.commons.lang.StringUtils.equals(account.getJcePassword(), hashedPassword)) {
            logger.warn("Crypted admin credentials are same as plaintext. Please verify.");
        }

        // See isPasswordResetRequired for when an identical hash still forces a reset.
        if (!isPasswordResetRequired(pAccount, hashedPassword, plainTextPassword, forcePlatformPush)) {
            logger.debug("Received reset request with same credentials.");
            return pAccount;
        }

        // The platform is updated first. If it fails, RbacException is thrown and persistence
        // keeps the old password.
        setAdminPassword(account, hashedPassword);
        logger.debug("resetPassword for user " + account.getName() + ", passwordAlreadyEncrypted is " + passwordAlreadyEncrypted);

        return persistence.resetPassword(account.getName(), hashedPassword, plainTextPassword);
    }

    /**
     * Acts only for "admin", and skips the platform when either FakeStub flag is set. A platform
     * failure throws. The HA peer push that follows is best effort and only logged.
     */
    @Override
    public void setAdminPassword(UserAccount account, String cryptedPassword) throws RbacException {
        if ("admin".equals(account.getName())) {
            try {
                if (!(FakeStub.FAKE_ALL || FakeStub.FAKE_RBAC_MGR)) {
                    logger.debug("resetPassword for user " + account.getName() + ", reset unix account password.");
                    Platform.acquireLock();
                    try {
                        if (org.apache.commons.lang.StringUtils.equals(account.getJcePassword(), cryptedPassword)) {
                            logger.debug("Syncing credentials to platform: Crypted admin credentials are same as plaintext.");
                        }
                        Platform.get().setAdminPassword(cryptedPassword, account.getJcePassword());
                        logger.debug("Successfully reset password for user  " + account.getName());
                    } finally {
                        Platform.releaseLock();
                    }
                }
            } catch (ExecFailedException e) {
                logger.debug(Log.backtrace(e));
                String message = Log.Message.OOTB_CHANGE_ADMIN_PASSWORD_FAILED_SAVE_PASSWORD_EXEC_EXCEPTION.getFormattedMessage(e.toString());
                logger.error(message);
                throw new RbacException(message);
            }

            /*
             * Reset admin password on HA peer
             */
            try {
                HaManager.get().pushConfigurationChange(
                        new PelvemexSystem.SystemConfiguration(cryptedPassword, account.getJcePassword(), true).toJson());
            } catch (Exception e) {
                Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, e.getMessage());
            }
        }
    }

    /**
     * Stops the timers and drops the singleton, so the next getInstance builds and starts a new
     * manager.
     */
    public void resetInstance() {
        onServerStop();
        instance = null;
    }

    protected String getUserPassword(String username) {
        return persistence.getUserPassword(username);
    }

    /**
     * Rejects a null or unnamed role. validateRole then checks its external groups before the role
     * is saved.
     */
    @Override
    public synchronized Role createUserRole(Role role) throws PelvemexException {
        if (role == null || StringUtils.isBlank(role.getRoleName())) {
            logger.error("createUserRole: role is invalid");
            throw new RbacException("role is invalid");
        }

        validateRole(role);

        return persistence.createUserRole(role);
    }

    /**
     * Always throws; roles cannot be deleted through this class.
     */
    @Override
    public synchronized Role deleteUserRole(Role role) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Role updateUserRole(Role role) throws PelvemexException {
        return updateUserRoleHelper(role, null, false);
    }

    /**
     * Returns null instead of throwing for an invalid role. SMB privileges are pushed with the
     * stored roles plus the changed role before it is saved, so a push failure leaves the stored
     * role unchanged.
     */
    private synchronized Role updateUserRoleHelper(Role role, RbacExternalConfig smConfig, boolean hasSmConfig) throws PelvemexException {
        if (role == null || StringUtils.isBlank(role.getRoleName())) {
            logger.error("updateUserRole: role is invalid");
            return null;
        }

        validateRole(role);

        getSMBPrivilegeManager().pushSMBPrivileges(getUserRoles(), role, smConfig, hasSmConfig);
        return persistence.updateUserRole(role);
    }

    /**
     * A blank name returns null without a persistence lookup.
     */
    @Override
    public synchronized Role getUserRole(String roleName) {
        if (StringUtils.isBlank(roleName)) {
            return null;
        }
        return persistence.getUserRole(roleName);
    }

    /**
     * A blank id returns null without a persistence lookup.
     */
    @Override
    public synchronized Role getUserRoleById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return persistence.getUserRoleById(id);
    }

    @Override
    public synchronized String getUserRoleId(String name) {
        return persistence.getUserRoleId(name);
    }

    /*
     * 1) Authenticate local account against local json db first 2) Authenticate admin account against unix for backwards compatibility reasons 3) Authenticate against external service
     */
    @Override
    public boolean authenticate(String username, String password, boolean lockAccountEnabled) throws AuthenticationException {
        // A blank name or password throws. A password longer than pelvemex.sec.max.password.length
        // (read on each call, default 256) fails with the generic prompt before any lookup. A name
        // with a local account is decided locally and never reaches the external service. Other
        // names go to the external service, with one re-push retry.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            throw new AuthenticationException("Username or Password cannot be blank");
        }

        int maxAllowedPasswordLength = Constants.getAsInt("pelvemex.sec.max.password.length", 256);
        if (password.length() > maxAllowedPasswordLength) {
            PelvemexDebugLogger.getLogger("rbac").debug5("Password length exceeds limit");
            throw new AuthenticationException(AUTH_FAILURE_PROMPT);
        }

        UserAccount localAccount = getUserAccountByName(username);
        if (localAccount != null) {
            logger.info("authenticate: local user '" + username + "'");
            // A disabled local account fails before any password check, even with the right
            // password.
            if (localAccount.getIsDisabled()) {
                logger.info("authenticate: local user is disabled: " + username);
                throw new AuthenticationException("This account has been disabled, please contact your system administrator");
            }
            String userPassword = getUserPassword(username);
            boolean passwordVerified = false;
            try {
                // On success the lockout counters are cleared when locking is enabled. If saving
                // them fails, the passwordVerified flag still lets the login succeed.
                if (userPassword != null && Sha512Crypt.verifyPassword(password, userPassword)) {
                    logger.debug("authenticate: against JSON-DB and OK for user '" + username + "'");
                    passwordVerified = true;
                    if (lockAccountEnabled) {
                        localAccount.setNumberOfFailedPasswordAttempts(0);
                        localAccount.setTimeSinceFirstFailedPasswordAttempt(null);
                        persistence.updateUserAccount(localAccount);
                    }
                    return true;
                }
            } catch (PelvemexException e) {
                logger.error(" RbacManagerImpl::authenticate : Unable to save the user account " + username);
            } catch (Exception e) {
            }
            if (passwordVerified) {
                return true;
            }
            logger.debug("authenticate: against JSON-DB and failed for user '" + username + "'");

            // The admin account may also match the hash the platform keeps for it.
            if (FixedUserAccount.Type.ADMIN.getName().equalsIgnoreCase(username)) {
                String cryptedPasswordFromDatabase = null;
                try {
                    cryptedPasswordFromDatabase = Platform.get().getAdminPassword();
                    if (cryptedPasswordFromDatabase != null && Sha512Crypt.verifyPassword(password, cryptedPasswordFromDatabase)) {
                        logger.debug("authenticate: against /etc/shadow and OK for user '" + username + "'");
                        return true;
                    }
                } catch (ExecFailedException execFailed) {
                    Log.log(Log.Message.UI_LOGIN_ACCESS_CREDENTIALS_DB_OR_FILE_FAILED, execFailed.getMessage());
                }
                logger.debug("authenticate: against /etc/shadow and failed for user '" + username + "'");
            }

            // Every local failure is logged here and ends in AuthenticationException.
            Log.log(Log.Message.USER_LOGIN_FAILED, username);
            String additionalErrMsg = "";

            // Accounts holding ADMIN or PELVEMEX_INTERNAL are never locked out, so the fixed
            // accounts always stay reachable.
            if (lockAccountEnabled) {
                // Get the roles for the user and if the user is admin or tintricenter, then lock is not triggered.

                boolean ignoreLockout = false;
                // An account holding ADMIN or PELVEMEX_INTERNAL anywhere in its role list skips
                // counting entirely.
                for (String role : localAccount.getRoleNames()) {

                    if (role.equals(RestApiRoleTypes.ADMIN.name()) || role.equals(RestApiRoleTypes.PELVEMEX_INTERNAL.name())) {
                        ignoreLockout = true;
                        break;
                    }
                }

                if (!ignoreLockout) {

                    // With the defaults (5 attempts, 15 minutes): failures at minutes 0, 1, 2, 3
                    // and 4 count 1 to 5, and the fifth disables the account. If the fifth comes
                    // at minute 16 instead, the window has passed and the count restarts at 1 from
                    // that time.
                    long now = System.currentTimeMillis();
                    Long firstInvalidAttemptTime = localAccount.getTimeSinceFirstFailedPasswordAttempt();

                    // Reset account lock value to 1 if the time elapsed since first invalid attempt is greater than the pre-configured max time
                    if (firstInvalidAttemptTime == null || (now - firstInvalidAttemptTime) > MAX_TIME_FOR_ACCOUNT_DISABILITY_CHECK_IN_MS) {
                        localAccount.setNumberOfFailedPasswordAttempts(1);
                        localAccount.setTimeSinceFirstFailedPasswordAttempt(now);
                    } else { // Increment by 1 if the time elapsed since the first invalid attempt is lesser than the pre-configured max time
                        localAccount.setNumberOfFailedPasswordAttempts(localAccount.getNumberOfFailedPasswordAttempts() + 1);
                        if (localAccount.getNumberOfFailedPasswordAttempts() >= MAX_INVALID_PASSWORD_ATTEMPTS) {
                            localAccount.setIsDisabled(true);
                            Log.log(Log.Message.USER_CONFIG_DISABLED, username);
                            additionalErrMsg = "Exceeded maximum number of failed login attempts and this account has been disabled. Please contact your system administrator. ";
                        }
                    }
                    try {
                        // The counter is saved even when it did not disable the account. A save
                        // failure is logged, and the login still fails.
                        persistence.updateUserAccount(localAccount);
                    } catch (PelvemexException e) {
                        logger.error(" RbacManagerImpl::authenticate : Unable to save the disabled or password invalid attempts for the user account " + username);
                    }
                }
            }

            throw new AuthenticationException("Incorrect credentials. " + additionalErrMsg);
        }

        logger.info("authenticate: external service for user: '" + username + "'");
        // An external login needs a stored config; without one the generic prompt is thrown.
        if (!isConfigEnabled()) {
            logger.info("Failed authentication: configuration is disabled.");
            throw new AuthenticationException(AUTH_FAILURE_PROMPT);
        }
        synchronized (cacheLock) {
            // Dropping the cached account first means a failed attempt leaves no earlier
            // authorization behind.
            externalUserMap.remove(username);
        }
        try {
            return authenticateWithExternalService(username, password);
        } catch (AuthenticationConfigurationException | TException ex) {
            logExceptionNoThrow("n/a", "authenticate", ex);
            // One retry after re-pushing the stored config. A push failure is logged, and the
            // retry still runs.
            try { // push config and retry authentication again
                pushConfig(null);
            } catch (Throwable ex1) {
                logExceptionNoThrow("n/a", "authenticate(retry)", ex1);
            }

            try {
                return authenticateWithExternalService(username, password);
            } catch (Throwable ex1) {
                logExceptionNoThrow("n/a", "authenticate(retry)", ex1);
                Log.log(Log.Message.USER_LOGIN_FAILED, username);
                throw new AuthenticationException(AUTH_FAILURE_PROMPT);
            }
        }
    }

    /**
     * A USER entity is mapped to a role through its group memberships, and success caches a new
     * UserAccount under the login name. Configuration and transport errors propagate for the
     * caller's retry. Every other path throws AuthenticationException, either directly or through
     * logException.
     */
    private void authorize(String username, AuthEntity authEntity) throws AuthenticationConfigurationException, AuthenticationException, TException {
        try {
            if (authEntity != null) {
                if (AuthEntityTypes.USER.equals(authEntity.getType())) {
                    // check external group id, query back to get groups for
                    // user. get detailed info for groups, and check group name.
                    List<AuthEntity> entities = getAuthenticationService().getGroupMembership(authEntity);
                    Role role = getRoleByExternalGroup(authEntity.getName(), entities);
                    if (role != null) {
                        UserAccount account = new UserAccount(authEntity.getId(), authEntity.getName(), Collections.singletonList(role.getRoleName()), false, false);
                        synchronized (cacheLock) {
                            externalUserMap.put(username, account);
                        }
                        logger.info("authenticate: successfully authorize for user '" + authEntity.getName() + "'");
                        return;
                    } else {
                        logger.error("authenticate: external group does not map to a local role. User is '" + authEntity.getName() + "'");
                    }
                } else {
                    logger.error("authenticate: authEntity is not USER. User is '" + authEntity.getName() + "'");
                }
            } else {
                logger.error("authenticate: authEntity is null.");
            }
        } catch (AuthenticationConfigurationException | TException ex) {
            throw ex;
        } catch (AuthenticationProfileException ex) {
            Log.log(Log.Message.USER_LOGIN_FAILED, username);
            logException(username, "authenticateWithExternalService", ex); // throws
            // Exception if
            // any
        } catch (Exception ex) {
            Log.log(Log.Message.USER_LOGIN_FAILED_INTERNAL_ERROR, username);
            logException(username, "authenticateWithExternalService", ex); // throws
            // Exception if
            // any
        }

        // Reached only for a null entity, a non-user entity, or groups that map to no role.
        Log.log(Log.Message.USER_LOGIN_FAILED, authEntity == null ? username : authEntity.getName());
        throw new AuthenticationException(AUTH_FAILURE_PROMPT);
    }

    /**
     * Password-less authorization, ADS only. The entity is looked up by name with one re-push
     * retry. Null gives false. A found entity must pass authorize, which throws when it maps to no
     * role.
     */
    @Override
    public boolean authorizeWithExternalService(String username) throws Exception {
        AuthEntity authEntity = null;
        // We need to first check whether Active Directory is discovered by TOS and saved to the persistence DB. Return an error if no ADS setup exists.
        RbacExternalConfig extConfig = getConfig();
        if (extConfig != null && extConfig.getType() == RbacExternalConfig.AuthConfigType.ADS) {
            try {
                authEntity = getAuthenticationService().getEntityByName(username);
            } catch (AuthenticationConfigurationException | TException ex) {
                try { // push config and retry authentication again
                    pushConfig(null);
                    authEntity = getAuthenticationService().getEntityByName(username);
                } catch (RbacException e) {
                    logException("n/a", "authenticate(retry)", e);
                } catch (GeneralSecurityException e) {
                    logException("n/a", "authenticate(retry)", e);
                } catch (IOException e) {
                    logException("n/a", "authenticate(retry)", e);
                } catch (Exception e) {
                    // Errors from the retried lookup itself are rethrown to the caller,
                    // configuration and transport errors included.
                    throw e;
                }

            } catch (AuthenticationProfileException ex) {
                Log.log(Log.Message.USER_LOGIN_FAILED, username);
                // logException always throws, so this branch and the next leave the method with
                // AuthenticationException.
                logException(username, "authenticateWithExternalService", ex); // throws Exception
            } catch (Throwable t) {
                Log.log(Log.Message.USER_LOGIN_FAILED_INTERNAL_ERROR, username);
                logException(username, "authenticateWithExternalService", t); // throws Exception
            }

            if (authEntity != null) {
                authorize(username, authEntity);
                return true;
            } else {
                logger.info("AuthEntity is null. User is " + username);
                return false;
            }

        } else {
            logger.error("Either no external authentication system is configured or it is not of type Active Directory. SSO Authorization failed for user :" + username);
        }

        return false;
    }

    private boolean authenticateWithExternalService(String username, String password) throws AuthenticationException, AuthenticationConfigurationException, TException {
        AuthEntity authEntity = null;
        try {
            authEntity = getAuthenticationService().authenticateUser(username, password);
        } catch (AuthenticationConfigurationException | TException ex) {
            throw ex;
        } catch (AuthenticationProfileException ex) {
            // logException always throws AuthenticationException, so this and the following
            // branches end with that exception.
            Log.log(Log.Message.USER_LOGIN_FAILED, username);
            logException(username, "authenticateWithExternalService", ex); // throws Exception if any
            return false;
        } catch (PelvemexThriftException ex) {
            Log.log(Log.Message.USER_LOGIN_FAILED_INTERNAL_ERROR, username);
            logException(username, "authenticateWithExternalService", ex); // throws Exception if any
            return false;
        } catch (Throwable t) {
            Log.log(Log.Message.USER_LOGIN_FAILED_INTERNAL_ERROR, username);
            logException(username, "authenticateWithExternalService", t); // throws Exception if any
            return false;
        }

        authorize(username, authEntity);
        return true;
    }

    /**
     * Adapts the raw entity to the model type. All errors come from getThriftAuthdEntityById.
     */
    @Override
    public com.pelvemex.rbac.model.AuthEntity getEntityById(String id) throws PelvemexException {
        return com.pelvemex.rbac.model.Adapter.adaptAuthEntity(getThriftAuthdEntityById(id));
    }

    /**
     * Budget trace with 60,000 ms: a first failure after 70 s throws at once. A first failure
     * after 10 s re-pushes the config; if the push ends beyond 60 s in total, a timeout is thrown,
     * otherwise the lookup runs once more. Other errors become RbacException without a retry.
     */
    private AuthEntity getThriftAuthdEntityById(String id) throws PelvemexException {
        long timeSinceGetEntityById = System.currentTimeMillis();
        try {
            return getAuthenticationService().getEntityById(id);
        } catch (AuthenticationConfigurationException | TException ex) {
            if (System.currentTimeMillis() - RBAC_GET_ENTITY_TIMEOUT_MS > timeSinceGetEntityById) { // allows 1 retry
                throw new RbacException(ex.getMessage(), ex);
            }
            try { // push config and retry
                pushConfig(null);
                if (System.currentTimeMillis() - RBAC_GET_ENTITY_TIMEOUT_MS > timeSinceGetEntityById) {
                    throw new RbacException("Timed out waiting for pushConfig to finish");
                }
                return getAuthenticationService().getEntityById(id);
            } catch (Throwable ex2) {
                logExceptionNoThrow("n/a", "getEntityById", ex2);
                throw new RbacException(ex2.getMessage(), ex2);
            }
        } catch (Throwable ex) {
            logExceptionNoThrow("n/a", "getEntityById", ex);
            throw new RbacException(ex.getMessage(), ex);
        }
    }

    /**
     * Same single re-push retry as getThriftAuthdEntityById, without a time budget.
     */
    @Override
    public com.pelvemex.rbac.model.AuthEntity getEntityByName(String name) throws PelvemexException {
        try {
            return com.pelvemex.rbac.model.Adapter.adaptAuthEntity(getAuthenticationService().getEntityByName(name));
        } catch (AuthenticationConfigurationException | TException ex) {
            try { // push config and retry
                pushConfig(null);
                return com.pelvemex.rbac.model.Adapter.adaptAuthEntity(getAuthenticationService().getEntityByName(name));
            } catch (Throwable ex2) {
                logExceptionNoThrow("n/a", "getEntityByName", ex2);
                throw new RbacException(ex2.getMessage(), ex2);
            }
        } catch (Throwable ex) {
            logExceptionNoThrow("n/a", "getEntityByName", ex);
            throw new RbacException(ex.getMessage(), ex);
        }
    }

    /**
     * Logs a one-line error and the backtrace at debug level, then always throws
     * AuthenticationException carrying the error text.
     */
    private void logException(String user, String module, Throwable ex) throws AuthenticationException {
        logger.error("user: " + user + ", module: " + module + ", error: " + ex.toString());
        logger.debug("user: " + user + ", module: " + module + ", error: " + Log.backtrace(ex));
        throw new AuthenticationException(ex.toString());
    }

    /**
     * With a config stored, the failure is logged as an error with short text. Without one, it
     * goes to debug with the full backtrace.
     */
    private void logExceptionNoThrow(String user, String module, Throwable ex) {
        if (isConfigEnabled()) {
            logger.error("user: " + user + ", module: " + module + ", error: " + ex.toString());
        } else {
            logger.debug("user: " + user + ", module: " + module + ", error: " + Log.backtrace(ex));
        }
    }

    /**
     * Precedence when a user's groups match several roles: ADMIN, then SYSTEM_ADMIN, then
     * READ_ONLY, then SERVICE_ACCOUNT. A user in both an admin group and a read-only group gets
     * ADMIN. PELVEMEX_INTERNAL is never granted through groups. The four roles are read from
     * persistence and must exist; initRoles creates them at startup.
     */
    private Role getRoleByExternalGroup(String username, List<AuthEntity> externalGroups) {
        if (externalGroups == null || externalGroups.isEmpty()) {
            logger.error("getRoleByExternalGroup: external group is null or empty, user: " + username);
            return null;
        }

        // Only group ids are compared with the roles' external groups; group names play no part.
        List<String> externalGroupIds = new ArrayList<String>();
        for (AuthEntity entity : externalGroups) {
            externalGroupIds.add(entity.getId());
        }

        logger.info("getRoleByExternalGroup: external groups ids " + externalGroupIds.toString());

        Role resultRole = null;

        // These locals shadow the static role fields. The persisted versions carry the configured
        // external groups.
        Role adminRole = persistence.getUserRole(RestApiRoleTypes.ADMIN.name());
        Role sysAdminRole = persistence.getUserRole(RestApiRoleTypes.SYSTEM_ADMIN.name());
        Role readOnlyRole = persistence.getUserRole(RestApiRoleTypes.READ_ONLY.name());
        Role serviceAccountRole = persistence.getUserRole(RestApiRoleTypes.SERVICE_ACCOUNT.name());

        if (!CollectionUtils.intersection(adminRole.getExternalGroups(), externalGroupIds).isEmpty()) {
            resultRole = adminRole;
        } else if (!CollectionUtils.intersection(sysAdminRole.getExternalGroups(), externalGroupIds).isEmpty()) {
            resultRole = sysAdminRole;
        } else if (!CollectionUtils.intersection(readOnlyRole.getExternalGroups(), externalGroupIds).isEmpty()) {
            resultRole = readOnlyRole;
        } else if (!CollectionUtils.intersection(serviceAccountRole.getExternalGroups(), externalGroupIds).isEmpty()) {
            resultRole = serviceAccountRole;
        }

        String roleName = "n/a";
        if (resultRole != null) {
            roleName = resultRole.getRoleName();
        }

        logger.info("getRoleByExternalGroup: external group for user '" + username + "' maps to " + roleName);
        return resultRole;
    }

    /*
     * Test connection to the external service
     */
    @Override
    public List<RbacTestResult> testConfig(RbacExternalConfig config, String shortHostName) throws PelvemexException {
        // An ADS test needs a stored ADS config with the same DNS domain, compared ignoring case.
        // An LDAP test needs a password and borrows the stored one when none is given.
        // Configuration or transport errors trigger a re-push and one retry; other service errors
        // become RbacException.
        if (config == null) {
            logger.debug("pushConfig: config is null.");
            throw new RbacException("config is null");
        }

        RbacExternalConfig existingConfig = internalGetConfig();
        if (config.getType() == RbacExternalConfig.AuthConfigType.ADS) {
            if (existingConfig == null || existingConfig.getType() != RbacExternalConfig.AuthConfigType.ADS) {
                throw new RbacException("No exisiting ADS configuration found. Please save configuration first.");
            } else if (config.getDnsDomain() != null && existingConfig.getDnsDomain() != null && !existingConfig.getDnsDomain().equalsIgnoreCase(config.getDnsDomain())) {
                throw new RbacException("DnsDomain is not matching with existing ADS configuration.");
            }
        } else if (config.getType() == RbacExternalConfig.AuthConfigType.LDAP) {
            if (existingConfig == null) {
                String password = config.getPassword();
                if (password == null || password.isEmpty()) {
                    throw new RbacException("Password is needed for testing LDAP configuration.");
                }
            } else {
                String password = config.getPassword();
                if (password == null || password.isEmpty()) {
                    String existingPassword = existingConfig.getPassword();
                    if (existingPassword == null || existingPassword.isEmpty()) {
                        throw new RbacException("Password is needed for testing LDAP configuration.");
                    }
                    // internalGetConfig keeps the stored password, which is why it is used here
                    // instead of getConfig.
                    config.setPassword(existingPassword);
                }
            }
        }

        try {
            logger.debug("configurationTest: " + config.toString());
            List<TestResult> results = getAuthenticationService().configurationTest(com.pelvemex.rbac.Adapter.adaptToConfig(config, shortHostName));
            return com.pelvemex.rbac.model.Adapter.adaptToRbacTestResult(results);
        } catch (AuthenticationConfigurationException | TException ex) {
            try {
                pushConfig(null);
            } catch (Exception ex2) {
                logExceptionNoThrow("n/a", "configurationTest", ex2);
            }

            try {
                List<TestResult> results = getAuthenticationService().configurationTest(com.pelvemex.rbac.Adapter.adaptToConfig(config, shortHostName));
                return com.pelvemex.rbac.model.Adapter.adaptToRbacTestResult(results);
            } catch (Exception ex2) {
                logExceptionNoThrow("n/a", "configurationTest", ex2);
                String message = ex2.getMessage();
                throw new RbacException(message, ex2);
            }
        } catch (AuthenticationProfileException ex) {
            logExceptionNoThrow("n/a", "configurationTest", ex);
            String message = ex.getMessage();
            throw new RbacException(message, ex);
        } catch (ActiveDirectoryUpdateException ex) {
            logExceptionNoThrow("n/a", "configurationTest", ex);
            String message = ex.getMessage();
            throw new RbacException(message, ex);
        } catch (PelvemexThriftException ex) {
            logExceptionNoThrow("n/a", "configurationTest", ex);
            String message = ex.getMessage();
            throw new RbacException(message, ex);
        }
    }

    /**
     * Rebuilds the list from scratch and stamps the refresh time. With the feature flag on,
     * results named "    SPN" (four leading spaces) whose detail starts with "cifs/" contribute
     * the rest of the detail in lower case. The SMB hostname is appended whenever it is missing.
     */
    private void getCifsServicePrincipalNamesHelper(List<SmbTestResult> list) {
        synchronized (cifsServicePrincipalNamesLock) {
            cifsServicePrincipalNames = new ArrayList<String>();

            timeInMsSinceLastGetSpns = System.currentTimeMillis();

            if (list != null && isGetSpnsEnabled) {
                for (SmbTestResult result : list) {
                    if (result == null) {
                        continue;
                    }

                    if ("    SPN".equals(result.getTestName()) && StringUtils.isNotBlank(result.getTestResultDetail()) && result.getTestResultDetail().toLowerCase().startsWith("cifs/")) {
                        // substring(5) drops the five characters of "cifs/": "cifs/Store01.lab"
                        // gives "store01.lab".
                        cifsServicePrincipalNames.add(result.getTestResultDetail().substring(5).toLowerCase());
                    }
                }
            }

            // getSmbConfig may query the file share service and save settings on each of these
            // calls.
            if (StringUtils.isNotBlank(getSmbConfig().getSmbHostName()) && !cifsServicePrincipalNames.contains(getSmbConfig().getSmbHostName())) {
                cifsServicePrincipalNames.add(getSmbConfig().getSmbHostName());
            }
        }
    }

    /**
     * Refreshes at most once per GET_SPNS_SCHEDULE. The timestamp is set before the test, so a
     * failing test is not repeated until the period passes again. The refresh goes through
     * testSmbConfig, which rebuilds the list through the helper on the same thread; the lock is
     * reentrant. The hostname is added to a copy, so a list already returned is not changed.
     */
    @Override
    public List<String> getCifsServicePrincipalNames() {
        synchronized (cifsServicePrincipalNamesLock) {
            // With the default 600,000 ms and a last refresh at time t, the next refresh happens
            // once the current time passes t + 600,000.
            if (GET_SPNS_SCHEDULE >= 0 && System.currentTimeMillis() - GET_SPNS_SCHEDULE > timeInMsSinceLastGetSpns) {
                timeInMsSinceLastGetSpns = System.currentTimeMillis();

                List<SmbTestResult> list = new ArrayList<SmbTestResult>();
                try {
                    list = testSmbConfig(getSmbConfig());
                } catch (PelvemexException e) {

                }

            }

            if (StringUtils.isNotBlank(getSmbConfig().getSmbHostName()) && !cifsServicePrincipalNames.contains(getSmbConfig().getSmbHostName())) {
                List<String> names = new ArrayList<String>(cifsServicePrincipalNames);
                names.add(getSmbConfig().getSmbHostName());
                cifsServicePrincipalNames = names;
            }

            return cifsServicePrincipalNames;
        }
    }

    /**
     * Runs the service principal test for the SMB hostname and refreshes the cifs name list from
     * the results. Configuration or transport errors get one re-push retry; other errors become
     * RbacException.
     */
    @Override
    public List<SmbTestResult> testSmbConfig(SmbSetting config) throws PelvemexException {
        if (config == null) {
            logger.debug("testSmbConfig: config is null.");
            throw new RbacException("SmbConfig is null");
        }

        try {
            logger.debug("testSmbConfig: " + config.toString());
            List<TestResult> results = getAuthenticationService().servicePrincipalTest(config.getSmbHostName());

            List<SmbTestResult> ret = com.pelvemex.rbac.model.Adapter.adaptToSmbTestResult(results);
            getCifsServicePrincipalNamesHelper(ret);
            return ret;
        } catch (AuthenticationProfileException e) {
            logExceptionNoThrow("n/a", "smbConfigurationTest", e);
            String message = e.getMessage();
            throw new RbacException(message, e);
        } catch (PelvemexThriftException e) {
            logExceptionNoThrow("n/a", "smbConfigurationTest", e);
            String message = e.getMessage();
            throw new RbacException(message, e);
        } catch (AuthenticationConfigurationException | TException e) {
            try { // push config and retry
                pushConfig(null);
            } catch (Exception ex2) {
                logExceptionNoThrow("n/a", "smbConfigurationTest", e);
            }

            try {
                List<TestResult> results = getAuthenticationService().servicePrincipalTest(config.getSmbHostName());
                List<SmbTestResult> ret = com.pelvemex.rbac.model.Adapter.adaptToSmbTestResult(results);
                getCifsServicePrincipalNamesHelper(ret);
                return ret;
            } catch (Exception ex2) {
                logExceptionNoThrow("n/a", "smbConfigurationTest", ex2);
                String message = ex2.getMessage();
                throw new RbacException(message, ex2);
            }
        } catch (Throwable e) {
            logExceptionNoThrow("n/a", "smbConfigurationTest", e);
            String message = e.getMessage();
            throw new RbacException(message, e);
        }
    }

    /**
     * Blanks the legacy password column for one user, binding the name as a statement parameter.
     * Returns the number of rows updated.
     */
    private static class ClearOldUserPassword extends DatabaseTransaction<Object> {
        private String username;

        public ClearOldUserPassword(String username) {
            this.username = username;
        }

        @Override
        protected Object executeImpl() throws SQLException, PersistenceException {
            StringBuilder statement = new StringBuilder();
            statement.append("UPDATE local_users set password='' WHERE username = ?");

            PreparedStatement ps = prepareStatement(statement.toString());
            ps.setString(1, username);
            return ps.executeUpdate();
        }
    }

    @Override
    public String getUserId(String username) {
        return persistence.getUserId(username);
    }

    /**
     * Replaces the static client for every instance.
     */
    public void setFileShareService(FileShareService service) {
        shareService = service;
    }

    public FileShareService getFileShareService() {
        return shareService;
    }

    /**
     * Returns the first label of the admin hostname: "store01.lab.local" gives "store01". A blank
     * name is returned as it is. Uses a new PelvemexSystem rather than getPelvemexSystem.
     */
    public String getAdminShortHostName() throws PersistenceException {
        String adminHostName = new PelvemexSystem().getAdminHostname();

        if (!StringUtils.isBlank(adminHostName)) {
            String[] parts = adminHostName.split("\\.");
            if (parts.length != 0) {
                return parts[0];
            }
        }

        return adminHostName;
    }

    /**
     * Replaces the static client for every instance.
     */
    public void setAuthenticationService(AuthenticationService service) {
        authService = service;
    }

    public AuthenticationService getAuthenticationService() {
        return authService;
    }

    public SMBPrivilegeManager getSMBPrivilegeManager() {
        return smbPrivilegeManager;
    }

    public static void setSMBPrivilegeManager(SMBPrivilegeManager manager) {
        smbPrivilegeManager = manager;
    }

    protected Timer getChangeAdsWinbindPasswordTimer() {
        return changeAdsWinbindPasswordTimer;
    }

    /**
     * A different hash always requires a reset. An identical hash skips the reset for non-admin
     * users; for admin it is skipped only when the plaintext also matches and no platform push is
     * forced.
     */
    protected boolean isPasswordResetRequired(UserAccount pAccount, String newHashedPassword, String newPlainTextPassword, boolean forcePlatformPush) {
        if (StringUtils.equals(pAccount.getPassword(), newHashedPassword)) {
            if (!"admin".equals(pAccount.getName())) {
                return false; // Password not to be reset
            } else if (StringUtils.equals(pAccount.getJcePassword(), newPlainTextPassword) && !forcePlatformPush) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects repeats inside the role first, then overlap with the other fixed roles.
     */
    private void validateRole(Role role) throws PelvemexException {
        if (isDuplicateExternGroups(role)) {
            throw new RbacException("Found duplicate external group in a role.");
        }
        if (isIntersectExternGroups(role)) {
            throw new RbacException("Found duplicate external group in an existing role");
        }
    }

    /*
     * check duplicate External Groups within a role.
     */
    private boolean isDuplicateExternGroups(Role role) throws PelvemexException {
        // ["g1", "g2", "g1"] counts as a duplicate, wherever the repeat sits in the list.
        if (CollectionUtils.isNotEmpty(role.getExternalGroups())) {
            Set<String> tempSet = new HashSet<String>();
            for (String extGroup : role.getExternalGroups()) {
                if (!tempSet.add(extGroup)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * check External Groups don't intersect with exists roles.
     */
    private boolean isIntersectExternGroups(Role role) throws PelvemexException {
        // Compares against the static READ_ONLY, SYSTEM_ADMIN and ADMIN instances, skipping the
        // one with the same role name. SERVICE_ACCOUNT and PELVEMEX_INTERNAL are not checked.
        if (CollectionUtils.isNotEmpty(role.getExternalGroups())) {
            List<Role> roles = new ArrayList<Role>();
            roles.add(readonlyRole);
            roles.add(systemAdminRole);
            roles.add(adminRole);
            for (Role testRole : roles) {
                if (!testRole.getRoleName().equals(role.getRoleName())) {
                    if (CollectionUtils.containsAny(testRole.getExternalGroups(), role.getExternalGroups())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getInternalOpAuditEventUserName() {
        return USER_NAME_FOR_INTERNAL_OP_AUDIT_EVENT;
    }

    /**
     * Returns false when the platform call succeeds. When it fails, non-blank output equal to
     * newPassword gives true and any other non-blank output gives false; blank output rethrows.
     * Runs under the Platform lock.
     */
    public static boolean testAndSetPasswordFile(String newPassword) throws ExecFailedException {
        Platform.acquireLock();
        try {
            Platform.get().testAndSetPasswordFile(newPassword);
            return false;
        } catch (ExecFailedException ex) {
            if (StringUtils.isNotBlank(ex.getStandardOutput())) {
                if (ex.getStandardOutput().equals(newPassword)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                throw ex;
            }
        } finally {
            Platform.releaseLock();
        }
    }

    /**
     * Always stamps the current time, unlike setLastPasswordResetToJson, which stamps only
     * negative values. This restarts the password interval.
     */
    public synchronized void resetLastPasswordChange() throws PelvemexException {
        RbacExternalConfig config = internalGetConfig();
        if (config.getAdsConfig() != null) {
            config.getAdsConfig().setLastPasswordReset(System.currentTimeMillis());
            setLastPasswordResetToJson(config);
        }
    }

    /**
     * Periodic kinit, on the primary only. Checked failures are logged, so the timer keeps its
     * schedule.
     */
    class KinitTask extends TimerTask {

        @Override
        public void run() {
            if (!HaManager.isPrimary()) {
                logger.debug("Skipping KinitTask on secondary controller.");
                return;
            }
            try {
                initKerberosTicket(0);
                logger.debug("KinitTask completed");
            } catch (PelvemexException ex) {
                logger.error("Exception while running kinit: " + Log.backtrace(ex));
            }
        }

    }

    // Runs the winbind password change workflow, retrying once after a wait.
    class ChangeAdsWinbindPasswordTask extends TimerTask {

        private RbacManagerImpl manager;

        @Override
        public void run() {
            changeAdsWinbindPassword();
        }

        public ChangeAdsWinbindPasswordTask(RbacManagerImpl manager) {
            this.manager = manager;

        }

        /**
         * Runs on the primary only, and is skipped while an RBAC_CHANGE_PASSWORD job runs. After
         * the workflow, a NOTRUN, UPDATED or FAILURE result with a nonzero wait sleeps on the
         * timer thread, then runs the workflow once more if no job is running. Because the timer
         * uses fixed delay, the sleep also pushes back the next scheduled run.
         */
        public void changeAdsWinbindPassword() {
            if (!HaManager.isPrimary()) {
                logger.debug("Skipping changing winbind password on secondary controller.");
                return;
            }
            RbacChangeWinbindPasswordWorkflow workflow = new RbacChangeWinbindPasswordWorkflow().init();
            List<JobType> jobTypes = Arrays.asList(JobType.RBAC_CHANGE_PASSWORD);
            // The running-job check keeps two password-change jobs from overlapping.
            if (JobService.getInstance().getRunningJobCount(jobTypes) != 0) {
                logger.debug("Skipping changing winbind password because another job is in progress.");
                return;
            }
            try {
                JobService.getInstance().doWorkflow(workflow, System.currentTimeMillis(), true, true);
            } catch (Throwable ex) {
                logger.error("Exception while changing winbind password: " + Log.backtrace(ex));
            }

            // Any other state, or a null result, ends without the retry.
            if (workflow.getResult() != null && workflow.getResult().getResult() != null) {
                RbacChangeWinbindPasswordWorkflow.ChangePasswordState cps = (RbacChangeWinbindPasswordWorkflow.ChangePasswordState) workflow.getResult().getResult();
                switch (cps) {
                    case STATE_NOTRUN:
                    case STATE_UPDATED:
                    case STATE_FAILURE:
                        // The wait is in seconds: the default 300 sleeps 300,000 ms.
                        if (ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS != 0) {
                            try {
                                Thread.sleep(ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS * 1000);
                                if (JobService.getInstance().getRunningJobCount(jobTypes) == 0) {
                                    RbacChangeWinbindPasswordWorkflow newWorkflow = new RbacChangeWinbindPasswordWorkflow().init();
                                    try {
                                        JobService.getInstance().doWorkflow(newWorkflow, System.currentTimeMillis(), true, true);
                                    } catch (Throwable ex) {
                                        logger.error("Exception while changing winbind password: " + Log.backtrace(ex));
                                    }
                                } else {
                                    logger.debug("Skipping changing winbind password because another job is in progress.");
                                }
                                return;
                            } catch (InterruptedException ex) {
                                logger.debug("Change winbind password sleep retry interrupted.");
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the entity sweep on the timer thread.
     */
    class GetEntityByIdTask extends TimerTask {

        @Override
        public void run() {
            getEntityByIdTask();
        }
    }

    /**
     * Runs on the primary only. It looks up every external group id on every role and, while the
     * file system runs, every SMB SID in share ACLs through getExternalUserRoleById; the results
     * are discarded here. It is synchronized, so other synchronized methods wait during the sweep.
     * Failures are logged, never thrown.
     */
    private synchronized void getEntityByIdTask() {
        if (!HaManager.isPrimary()) {
            logger.debug("Skipping GetEntityByIdTask on secondary controller.");
            return;
        }
        try {
            Collection<Role> roles = getUserRoles();
            assert roles != null : "roles should not be null";
            for (Role role : getUserRoles()) {
                assert role != null : "role should not be null";
                if (role.getExternalGroups() != null) {
                    for (String group : role.getExternalGroups()) {
                        assert group != null : "group should not be null";
                        getExternalUserRoleById(group);
                    }
                }
            }

            if (Util.isRealstoreAcceptingFiles()) {
                try {
                    FileShareList fslist = getFileShareService().fileShareEnumerate();
                    if (fslist.fileShares != null) {
                        for (FileShareAttr share : fslist.fileShares) {
                            if (share.getShareSecDesc() != null && share.getShareSecDesc().getShareDacl() != null) {
                                for (FileShareACE ace : share.getShareSecDesc().getShareDacl()) {
                                    if (ace.getSmbSid() != null) {
                                        getExternalUserRoleById(ace.getSmbSid());
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    logExceptionNoThrow("n/a", "GetEntityByIdTask", ex);
                }
            } else {
                logger.info("File system is not running, run fileShareEnumerate later.");
            }
            logger.debug("GetEntityByIdTask completed");
        } catch (Throwable ex) {
            assert false : "GetEntityByIdTask should not throw exception: " + Log.backtrace(ex);
            logger.error("Exception while getting entity by id: " + Log.backtrace(ex));
        }
    }

    /**
     * Recreates the system helper when the field is null.
     */
    public PelvemexSystem getPelvemexSystem() {
        if (pelvemexSystem == null) {
            pelvemexSystem = new PelvemexSystem();
        }

        return pelvemexSystem;
    }

    /**
     * Null until initKerberosTicket first succeeds.
     */
    public static String getUserFromKeytab() {
        return userFromKeytab;
    }
}
