/*
 * Keeps user accounts, user roles, the RBAC settings and the SMB setting in memory, on top of the
 * PersistenceService store, where records are removed by writing them with a deleted flag rather
 * than by erasing them. At construction and on reset(), init() reads the live records through
 * getLiveObjects, which keeps the newest record for each id. It then fills the account map by
 * username and the role map by lower-cased name, and picks the newest record of each single-object
 * config class. Each change method writes through persistence first and then caches the object the
 * write returned, so the cache follows what was saved. Account, role and SMB operations run under
 * cacheLock.
 */
package com.pelvemex.rbac.persist;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.RbacPersistenceException;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.sm.common.management.Sha512Crypt;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RbacPersistenceImpl implements RbacPersistence {
    protected static Logger logger = Logger.getLogger("rbac");
    /**
     * Monitor held around reads and changes of both maps and of smbConfig, so lookups never see a
     * map while a reload or a write is changing it.
     */
    private final Object cacheLock = new Object();
    /**
     * 8 * 1,048,576 = 8,388,608 bytes; together with FILES_LIMIT it is passed to register for each
     * of the four persisted classes.
     */
    private static final long COMPACT_LIMIT = 8L*1048576L; // 8MB
    private static final int FILES_LIMIT = 2;

    private PersistenceService persistence;
    private PersistedRbacConfig config;
    private SmbSetting smbConfig;
    /**
     * Live accounts keyed by the exact, case-sensitive username; the values are the objects
     * persistence returned, so later writes reuse their ids.
     */
    private Map<String, PersistedUserAccount> userAccountMap;
    /**
     * Keyed by the lower-cased role name, so every lookup through this map ignores case.
     */
    private Map<String, PersistedUserRole> userRoleMap;
    /**
     * Static, so all instances share it; getFilesystemId fills it lazily and setFilesystemId
     * overrides it.
     */
    static String localFilesystemId;

    public RbacPersistenceImpl() {
        persistence = PersistenceService.getInstance();
        userAccountMap = new HashMap<String, PersistedUserAccount>();
        userRoleMap = new HashMap<String, PersistedUserRole>();
        // All four classes are registered before init(), which reads each of them.
        persistence.register(PersistedUserAccount.class, COMPACT_LIMIT, FILES_LIMIT);
        persistence.register(PersistedUserRole.class, COMPACT_LIMIT, FILES_LIMIT);
        persistence.register(PersistedRbacConfig.class, COMPACT_LIMIT, FILES_LIMIT);
        persistence.register(SmbSetting.class, COMPACT_LIMIT, FILES_LIMIT);
        init();
    }

    /**
     * Clears both maps under the lock and reloads everything from the store; init() reassigns
     * config and smbConfig, so a store without such a record leaves them null.
     */
    @Override
    public void reset() {
        synchronized (cacheLock) {
            userAccountMap.clear();
            userRoleMap.clear();
            init();
        }
    }

    /**
     * All four loads share one try, so an exception in an earlier step skips the later ones and is
     * only logged; the constructor still returns.
     */
    protected void init() {
        try {
            config = (PersistedRbacConfig)initPersistedConfig(PersistedRbacConfig.class);
            initPersistedUserAccount();
            initiPersistedUserRole();
            smbConfig = (SmbSetting)initPersistedConfig(SmbSetting.class);
        } catch (Exception ex) {
            logException("init", ex);
        }
    }

    /**
     * Returns the live record with the latest update time, or null when none exists; on a tie the
     * first record met is kept, because after() is strict. The caller casts the result to the
     * class it asked for.
     */
    @SuppressWarnings("rawtypes")
	protected Updatable initPersistedConfig(Class targetClass) throws Exception {
        synchronized (cacheLock) {
            Updatable foundObject = null;
            final Collection<Updatable> objects = getLiveObjects(targetClass).values();
            if (!objects.isEmpty()) {
                final Iterator<Updatable> iter = objects.iterator();
                while (iter.hasNext()) {
                    final Updatable currentObject = iter.next();
                    if (foundObject == null) {
                        foundObject = currentObject;
                    } else {
                        // Keep the most recently updated object.
                        if (currentObject.getUpdateTime().after(foundObject.getUpdateTime())) {
                        	foundObject = currentObject;
                        }
                    }
                }

                if (foundObject != null) {
                    logger.info("Load from JSON-DB: " + foundObject.toString());
                } else {
                    logger.error("Load from JSON-DB: " + targetClass + " is null but we don't expect it.");
                }
            } else {
                logger.info("No " + targetClass + " found.");
            }
            return foundObject;
        }
    }

    protected void initPersistedUserAccount() throws Exception {
        synchronized (cacheLock) {
            Collection<PersistedUserAccount> toBeDeletedAccounts = new ArrayList<PersistedUserAccount> ();
            // Duplicates are live records with the same username but different ids, with ids
            // compared ignoring case. Example: alice with id A at time 10 is cached and id B at
            // time 20 is read next, so B replaces A in the map and A is queued; had B been older
            // or equal in time, B itself would be queued. Which record comes first depends on
            // HashMap iteration order.
            for (Updatable u : getLiveObjects(PersistedUserAccount.class).values()) {
                PersistedUserAccount account = (PersistedUserAccount)u;
                PersistedUserAccount foundAccount = userAccountMap.get(account.getUsername());
                if ((foundAccount != null) && !(foundAccount.getId().equalsIgnoreCase(account.getId()))) {
                    PersistedUserAccount toBeDeletedAccount = account;
                    if (account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                        userAccountMap.put(account.getUsername(), account);
                        toBeDeletedAccount = foundAccount;
                    }
                    // Need to remove this user account
                    toBeDeletedAccounts.add(toBeDeletedAccount);
                    Log.log(Log.Message.USER_ACCOUNT_DUPLICATION_DETECTED, new Object[]{toBeDeletedAccount.getUsername()});
                } else {
                    // This also covers the same id read again, in which case the reloaded record
                    // replaces the cached one.
                    userAccountMap.put(account.getUsername(), account);
                }
            }

            // The queued records are soft-deleted after the scan by writing them with the deleted
            // flag set; a failed write is only logged, so that duplicate is found again on the
            // next load.
            if (CollectionUtils.isNotEmpty(toBeDeletedAccounts)) {
                for (PersistedUserAccount toBeDeletedAccount : toBeDeletedAccounts) {
                    toBeDeletedAccount.setDeleted((byte) 1);
                    try {
                        persistence.write(PersistedUserAccount.class, toBeDeletedAccount);
                        logger.info("initPersistedUserAccount: successfully deleted duplicated user account: " + toBeDeletedAccount.getUsername());
                    } catch (IOException ex) {
                        logException("initPersistedUserAccount", ex);
                    }
                }
            }
        }
        logger.info("PersistedUserAccount count: " + userAccountMap.size());
    }

    /**
     * Role names that differ only in case share one key, so the record iterated last stays cached;
     * unlike accounts, no record is marked deleted here.
     */
    protected void initiPersistedUserRole() throws Exception {
        synchronized (cacheLock) {
            for (Updatable u : getLiveObjects(PersistedUserRole.class).values()) {
                PersistedUserRole role = (PersistedUserRole)u;
                userRoleMap.put(role.getName().toLowerCase(), role);
            }
        }

        logger.info("PersistedUserRole count: " + userRoleMap.size());
    }

    /**
     * Reads every record of the class and keeps, for each id, the one with the latest update time;
     * records whose class is not the target or a subclass of it are skipped. A record flagged
     * deleted is never kept, and it removes the kept record for its id only when it is newer.
     * Example in read order: id X live at time 5, then deleted at time 9, gives an empty result;
     * deleted at time 5, then live at time 9, keeps the live one.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public Map<String, Updatable> getLiveObjects(Class targetClass) throws IOException {
        final List<Updatable> list = persistence.read(targetClass);
        final Map<String, Updatable> res = new HashMap<String, Updatable>();
        for (Updatable u : list) {
            if (targetClass.isAssignableFrom(u.getClass())) {
                Updatable account = u;
                Updatable foundAccount = res.get(u.getId());
                if (account.getDeleted() == 1) {
                    if ((foundAccount != null) && (account.getUpdateTime().after(foundAccount.getUpdateTime()))) {
                        res.remove(account.getId());
                    }
                    continue;
                }
                if (foundAccount == null) {
                    res.put(account.getId(), account);
                } else if (account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                    // Keep the newest record for each id.
                    res.put(account.getId(), account);
                }
            }
        }
        return res;
    }

    /**
     * A plain password is checked by validatePassword and hashed with Sha512Crypt; with
     * passwordAlreadyEncrypted the value is stored as given and not validated. The write runs
     * outside the lock, and only a successful write reaches the cache, so a failed save leaves the
     * map unchanged and surfaces as RbacPersistenceException.
     */
    @Override
    public UserAccount createUserAccount(final UserAccount account,
                                         boolean passwordAlreadyEncrypted)
            throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        logger.info("createUserAccount starts: " + account.getName());
        String cryptedPassword = account.getPassword();
        if (!passwordAlreadyEncrypted) {
            UserAccountManagement.validatePassword(account.getPassword());
            cryptedPassword = Sha512Crypt.crypt(account.getPassword());
        }
        // The id comes from UserAccount.generateUuid with the current nanoTime, not from this
        // class's generateUuid.
        final String id = UserAccount.generateUuid(System.nanoTime());
        PersistedUserAccount pAccount = new PersistedUserAccount(account.getName(),
                cryptedPassword,
                id,
                account.getRoleNames(),
                account.getIsDeletable(),
                account.getIsDisabled());
        try {
            PersistedUserAccount newPersistedAccount = (PersistedUserAccount)persistence.write(PersistedUserAccount.class, pAccount);
            synchronized (cacheLock) {
                // Keyed by the returned object's username, so any cached account with that exact
                // name is replaced.
                userAccountMap.put(newPersistedAccount.getUsername(), newPersistedAccount);
            }
            logger.info("createUserAccount: successfully created user " + account.getName());
            return Adapter.adaptUserAccount(newPersistedAccount);
        } catch (IOException ex) {
            logException("createUserAccount", ex);
            throw new RbacPersistenceException("Failed to save: " + account.toString());
        }
    }

    /**
     * Looks the account up by exact name and returns null when it is not cached. A deletable
     * account is soft-deleted by writing it with the deleted flag set and is then dropped from the
     * cache; a non-deletable one raises RbacPersistenceException without any write.
     */
    @Override
    public UserAccount deleteUserAccount(UserAccount account)
            throws PelvemexException {
        logger.info("deleteUserAccount starts: " + account.getName());
        synchronized (cacheLock) {
            PersistedUserAccount pAccount = userAccountMap.get(account.getName());
            if (pAccount != null) {
                if (pAccount.isDeletable()) {
                    pAccount.setDeleted((byte) 1);
                    try {
                        PersistedUserAccount newPersistedAccount = (PersistedUserAccount) persistence.write(PersistedUserAccount.class, pAccount);
                        userAccountMap.remove(account.getName());
                        logger.info("deleteUserAccount: successfully deleted user: " + account.getName());
                        return Adapter.adaptUserAccount(newPersistedAccount);
                    } catch (IOException ex) {
                        // Put it back if failed
                        pAccount.setDeleted((byte) 0);
                        userAccountMap.put(account.getName(), pAccount);
                        logException("deleteUserAccount", ex);
                        throw new RbacPersistenceException("Failed to save change for user account: " + account.toString());
                    }
                } else {
                    logger.info("deleteUserAccount: user is not deletable");
                    throw new RbacPersistenceException("User cannot be deleted: " + account.getName());
                }
            }
            return null;
        }
    }

    /**
     * Scans every cached account and compares ids exactly and case-sensitively; a null or unknown
     * id gives null.
     */
    @Override
    public UserAccount getUserAccountById(String uuid) {
        synchronized (cacheLock) {
            for (PersistedUserAccount pAccount : userAccountMap.values()) {
                if (pAccount.getId().equals(uuid)) {
                    return Adapter.adaptUserAccount(pAccount);
                }
            }
            return null;
        }
    }

    @Override
    public UserAccount getUserAccountByName(String username) {
        synchronized (cacheLock) {
            // Keyed lookup, so the name must match case exactly; unlike getUserAccounts, this also
            // returns the fixed PELVEMEX_CENTER account when it is cached.
            PersistedUserAccount pAccount = userAccountMap.get(username);
            if (pAccount != null) {
                return Adapter.adaptUserAccount(pAccount);
            }
            return null;
        }
    }

    /**
     * Builds a new list under the lock, so callers can iterate it without holding cacheLock; the
     * fixed PELVEMEX_CENTER account and accounts that adapt to null are left out.
     */
    @Override
    public Collection<UserAccount> getUserAccounts() {
        Collection<UserAccount> result = new ArrayList<UserAccount>();
        synchronized (cacheLock) {
            for (PersistedUserAccount account : userAccountMap.values()) {
                // skip the pelvemex-center user
                if (FixedUserAccount.Type.PELVEMEX_CENTER.getName().equals(account.getUsername())) {
                    continue;
                }

                // add the adapted account
                final UserAccount adaptedAccount = Adapter.adaptUserAccount(account);
                if (adaptedAccount != null) {
                    result.add(adaptedAccount);
                }
            }
        }
        return result;
    }

    /**
     * The name and roles are checked before the lock is taken. Only the deletable and disabled
     * flags, the roles and the two failed-attempt fields are copied onto the cached record, and
     * the copy is made on the cached object before the write; the password is changed through
     * resetPassword instead.
     */
    @Override
    public UserAccount updateUserAccount(UserAccount account) throws PelvemexException {
        logger.info("updateUserAccount starts: " + account.getName());
        if (StringUtils.isBlank(account.getName())) {
            throw new RbacPersistenceException("account name is invalid");
        }
        if (account.getRoleNames() == null || account.getRoleNames().isEmpty()) {
            throw new RbacPersistenceException("account role is invalid");
        }

        synchronized (cacheLock) {
            PersistedUserAccount pAccount = userAccountMap.get(account.getName());
            if (pAccount == null) {
                throw new RbacPersistenceException("Could not find the user " + account.getName());
            }

            pAccount.setDeletable(account.getIsDeletable());
            pAccount.setDisabled(account.getIsDisabled());
            pAccount.setRoles(account.getRoleNames());
            pAccount.setNumberOfFailedPasswordAttempts(account.getNumberOfFailedPasswordAttempts());
            pAccount.setTimeSinceFirstFailedPasswordAttempt(account.getTimeSinceFirstFailedPasswordAttempt());

            try {
                PersistedUserAccount newPersistedAccount = (PersistedUserAccount)persistence.write(PersistedUserAccount.class, pAccount);
                userAccountMap.put(newPersistedAccount.getUsername(), newPersistedAccount);
                logger.info("updateUserAccount: successfully updated user " + pAccount.getUsername());
                return Adapter.adaptUserAccount(newPersistedAccount);
            } catch (IOException ex) {
                logException("updateUserAccount", ex);
                throw new RbacPersistenceException("Failed to save: " + account.toString());
            }
        }
    }

    /**
     * Stores both the crypted value and, through setJcePassword, the plain-text value on the
     * cached account, then writes it. An unknown user is logged as an error and raises
     * IllegalArgumentException rather than RbacPersistenceException.
     */
    @Override
    public UserAccount resetPassword(String username, String cryptedPassword, String plainTextPassword)
            throws PelvemexException {
        logger.info("resetPassword: " + username);
        synchronized (cacheLock) {
            PersistedUserAccount pAccount = userAccountMap.get(username);
            if (pAccount == null) {
                logger.error("resetPassword: invalid user "+username);
                throw new IllegalArgumentException("Could not find the user account");
            }
            pAccount.setPassword(cryptedPassword);
            pAccount.setJcePassword(plainTextPassword);

            // Write the change to the JSON db
            try {
                PersistedUserAccount newPersistedAccount = (PersistedUserAccount)persistence.write(PersistedUserAccount.class, pAccount);
                userAccountMap.put(newPersistedAccount.getUsername(), newPersistedAccount);
                logger.info("resetPassword: successfully reset password for " + pAccount.getUsername());
                return Adapter.adaptUserAccount(newPersistedAccount);
            } catch (IOException ex) {
                logException("resetPassword", ex);
                throw new RbacPersistenceException("Failed to save: " + username);
            }
        }
    }

    /**
     * Returns the stored password field: the Sha512Crypt output or pre-encrypted value from
     * createUserAccount, or the crypted value last set by resetPassword; null for unknown users.
     */
    @Override
    public String getUserPassword(String username) {
        synchronized (cacheLock) {
            PersistedUserAccount pAccount = userAccountMap.get(username);
            if (pAccount != null) {
                return pAccount.getPassword();
            }
            return null;
        }
    }

    /**
     * Compares usernames exactly, like the map keys, so it finds the same account a keyed get
     * would.
     */
    @Override
    public String getUserId(String username) {
        synchronized (cacheLock) {
            for (PersistedUserAccount account : userAccountMap.values()) {
                if (account.getUsername().equals(username)) {
                    return account.getId();
                }
            }
            return null;
        }
    }

    /**
     * Blank names give null; otherwise both names are lower-cased before comparing, matching how
     * userRoleMap is keyed.
     */
    @Override
    public String getUserRoleId(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }

        synchronized (cacheLock) {
            for (PersistedUserRole role : userRoleMap.values()) {
                if (role.getName().toLowerCase().equals(name.toLowerCase())) {
                    return role.getId();
                }
            }
            return null;
        }
    }

    /**
     * Builds a fresh UserRole from the name, id and external groups, so callers get a model object
     * instead of the cached persisted record.
     */
    private Role adaptUserRole(PersistedUserRole userRole) {
        UserRole newRole = new UserRole(userRole.getName());
        newRole.setId(userRole.getId());
        newRole.setExternalGroups(userRole.getExternalGroups());
        return newRole;
    }

    @Override
    public Role createUserRole(Role role) throws PelvemexException {
        // A null or blank-named role raises IllegalArgumentException here, whereas updateUserRole
        // raises RbacPersistenceException for the same input.
        if (role == null || StringUtils.isBlank(role.getRoleName())) {
            logger.error("createUserRole: role is invalid.");
            throw new IllegalArgumentException("role is invalid");
        }
        logger.info("createUserRole starts: " + role.getRoleName());

        synchronized (cacheLock) {
            // generateUuid can itself throw when the system serial number cannot be read, before
            // anything is written.
            final String id = generateUuid(System.nanoTime());
            PersistedUserRole pRole = new PersistedUserRole(id, role.getRoleName());
            // Copied into a new list so the stored record does not share the caller's list.
            pRole.setExternalGroups(new ArrayList<String>(role.getExternalGroups()));
            try {
                PersistedUserRole newPersistedRole = (PersistedUserRole) persistence.write(PersistedUserRole.class, pRole);
                // Replaces any cached role whose name matches ignoring case.
                userRoleMap.put(newPersistedRole.getName().toLowerCase(), newPersistedRole);
                logger.info("createUserRole: successfully created role " + role.getRoleName());
                return adaptUserRole(newPersistedRole);
            } catch (IOException ex) {
                logException("createUserRole", ex);
                throw new RbacPersistenceException("Failed to save: " + pRole.toString());
            }
        }
    }

    @Override
    public Collection<Role> getUserRoles() {
        // Snapshot built under the lock, so callers iterate it without holding cacheLock.
        Collection<Role> roles = new ArrayList<Role>();
        synchronized (cacheLock) {
            for (PersistedUserRole role : userRoleMap.values()) {
                roles.add(adaptUserRole(role));
            }
        }
        return roles;
    }

    @Override
    public Role getUserRole(String roleName) {
        if (StringUtils.isBlank(roleName)) {
            return null;
        }

        synchronized (cacheLock) {
            // Lower-casing the argument makes the lookup ignore case, matching the map keys.
            PersistedUserRole role = userRoleMap.get(roleName.toLowerCase());
            if (role != null) {
                return adaptUserRole(role);
            }
        }
        return null;
    }

    @Override
    public Role getUserRoleById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        synchronized (cacheLock) {
            // Scans every cached role comparing ids exactly; blank ids were already answered with
            // null.
            for (PersistedUserRole role : userRoleMap.values()) {
                if (role.getId().equals(id)) {
                    return adaptUserRole(role);
                }
            }
        }
        return null;
    }

    /**
     * Finds the role by lower-cased name and changes only its external groups, copied into a new
     * list; the name and id stay as stored. A missing role raises RbacPersistenceException.
     */
    @Override
    public Role updateUserRole(Role role) throws PelvemexException {
        if (role == null || StringUtils.isBlank(role.getRoleName())) {
            logger.error("updateUserRole: invalid role");
            throw new RbacPersistenceException("Invalid role");
        }
        logger.info("updateUserRole starts: " + role.getRoleName());

        synchronized (cacheLock) {
            PersistedUserRole pRole = userRoleMap.get(role.getRoleName().toLowerCase());
            if (pRole == null) {
                logger.error("updateUserRole: could not find role " + role.getRoleName());
                throw new RbacPersistenceException("Could not find role: " + role.getRoleName());
            }

            pRole.setExternalGroups(new ArrayList<String>(role.getExternalGroups()));
            try {
                PersistedUserRole newPersistedRole = (PersistedUserRole) persistence.write(PersistedUserRole.class, pRole);
                userRoleMap.put(newPersistedRole.getName().toLowerCase(), newPersistedRole);
                logger.info("updateUserRole: successfully updated role " + role.getRoleName());
                return adaptUserRole(newPersistedRole);
            } catch (IOException ex) {
                logException("updatedUserRole", ex);
                throw new RbacPersistenceException("Failed to save: " + pRole.toString());
            }
        }
    }

    @Override
    public Role deleteUserRole(Role role) {
        // Every call throws; roles cannot be removed through this class.
        throw new UnsupportedOperationException();
    }

    /**
     * A null setting is rejected. One equal to the cached setting by SmbSetting.equals returns
     * without writing, so repeated saves of the same values add no records. On success the cache
     * holds the object returned by the write.
     */
    @Override
    public void saveSmbConfig(final SmbSetting config) throws PelvemexException {
        synchronized (cacheLock) {
            if (config == null) {
                logger.error("updateSmbConfig: invalid SMB config");
                throw new RbacPersistenceException("Invalid SMB config");
            }

            if (config.equals(smbConfig)) {
                return;
            }

            logger.info("updateSmbConfig starts: " + config);
            try {
                smbConfig = (SmbSetting)persistence.write(SmbSetting.class, config);
                logger.info("updateSmbConfig: successfully updated config: " + config.toString());
            } catch (IOException ex) {
                logException("updateSmbConfig", ex);
                throw new RbacPersistenceException("Failed to save: " + config.toString());
            }
        }
    }

    /**
     * The caller's object is changed in place: it receives the id, and its password field is
     * replaced by the JCE ciphertext, or by null for ADS. For any other type, a blank password
     * fails as too short, then validatePassword applies, and encryption errors become
     * RbacPersistenceException.
     */
    @Override
    public void saveConfig(PersistedRbacConfig config)
            throws PelvemexException, UserAccountManagement.InvalidPasswordException {
        // For ADS type, there is no password needed.
        String normalPassword = config.getPassword();
        String cryptedPassword = null;
        if (config.getType() == PersistedRbacConfig.AuthConfigType.ADS) {
            if (normalPassword != null) {
                logger.debug("ADS type configuration password should not be saved!");
            }
        } else {
            if (StringUtils.isBlank(normalPassword)) {
                throw new UserAccountManagement.InvalidPasswordException(Log.Message.UI_NEW_PASSWORD_TOO_SHORT);
            }
            UserAccountManagement.validatePassword(config.getPassword());
            try {
                cryptedPassword = JceEncryption.encrypt(config.getPassword());
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                throw new RbacPersistenceException("Failed to encrypt the password");
            }
        }

        // Reusing the loaded config's id makes the new write a newer record for the same id, which
        // getLiveObjects keeps over the old one; a random UUID is used only when no config is
        // loaded.
        String id = null;
        if (this.config == null) {
            id = UUID.randomUUID().toString();
            config.setId(id);
            config.setPassword(cryptedPassword);
        } else {
            id = this.config.getId();
            config.setId(id);
            config.setPassword(cryptedPassword);
        }
        try {
            PersistedRbacConfig resultObject = (PersistedRbacConfig)persistence.write(PersistedRbacConfig.class, config);
            this.config = resultObject;
            logger.info("saveConfig: successfully save RBAC configuration: " + resultObject.toString());
            return;
        } catch (IOException ex) {
            logger.debug(config.toString());
            logException("saveConfig", ex);
            throw new RbacPersistenceException("Failed to save configuration");
        }
    }

    /**
     * Returns true without writing when nothing is loaded. Otherwise the cached config is written
     * with the deleted flag set and then dropped, so getConfig returns null afterwards; a failed
     * write raises RbacPersistenceException.
     */
    @Override
    public boolean deleteConfig() throws PelvemexException {
        if (config == null) {
            return true;
        }

        config.setDeleted((byte)1);
        try {
            PersistedRbacConfig resultObject = (PersistedRbacConfig)persistence.write(PersistedRbacConfig.class, config);
            config = null;
            logger.info("deleteConfig: successfully deleted RBAC configuration: " + resultObject.toString());
            return true;
        } catch (IOException ex) {
            logger.debug(config.toString());
            logException("deleteConfig", ex);
            throw new RbacPersistenceException("Failed to delete configuration");
        }
    }

    /**
     * Returns a clone so changes made by callers do not reach the cached setting, and a new
     * default SmbSetting rather than null when none was loaded.
     */
    @Override
    public SmbSetting getSmbConfig() {
        synchronized (cacheLock) {
            if (smbConfig != null) {
                return (SmbSetting) smbConfig.clone();
            }

            return new SmbSetting();
        }
    }

    /**
     * Returns the cached object itself, not a copy; null when none was loaded or after
     * deleteConfig.
     */
    @Override
    public PersistedRbacConfig getConfig() {
        return config;
    }

    /**
     * The error level gets only the exception text; the debug level gets the full backtrace.
     */
    private void logException(String module, Exception ex) {
        logger.error(module + ": " + ex.toString());
        logger.debug(module + ": " + Log.backtrace(ex));
    }

    /**
     * Joins the upper-cased system serial number, the entity code for USER_ROLE and the id as 16
     * upper-case hex digits.
     */
    public static String generateUuid(long persistedId) throws PelvemexException {
        return buildUuid(getFilesystemId(), long2HexadecimalLeftPadded(persistedId, 16));
    }

    /**
     * Example: 255 with width 16 gives "FF", which %16s pads to fourteen spaces plus "FF"; the
     * spaces then become zeros, giving "00000000000000FF". Longer hex strings are not cut, and
     * negative values give the 16-digit two's-complement form.
     */
    public static String long2HexadecimalLeftPadded(long l, int legthOfFileIdPart) {
       return String.format("%1$" + legthOfFileIdPart + "s", Long.toHexString(l).toUpperCase()).replace(' ', '0');
    }

    private static String buildUuid(String fileSystemId, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(fileSystemId.toUpperCase());
        sb.append(VmPelvemexUuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.USER_ROLE));
        sb.append(name);
        return sb.toString();
    }

    /**
     * Reads the system serial number from Platform once and caches it in the static field; a
     * failure is wrapped in RbacPersistenceException and leaves the field null, so the next call
     * tries again.
     */
    private static String getFilesystemId() throws PelvemexException {
        if (localFilesystemId == null) {
            try {
                localFilesystemId = Platform.get().getSystemSerialNumber();
            } catch (Exception ex) {
                throw new RbacPersistenceException("Failed to get filesystem UUID: " + ex.toString());
            }
        }
        return localFilesystemId;
    }

    /**
     * Replaces the cached id for every instance; passing null makes the next generateUuid read the
     * platform value again.
     */
    public static void setFilesystemId(String filesystemId) {
        localFilesystemId = filesystemId;
    }

}
