/*
 * Encrypts stored passwords in place during an upgrade, records which password groups are done,
 * and later tells callers whether hypervisor manager passwords must be encrypted or decrypted on
 * use. selectivelyEncryptPasswords loads the comma-separated "passwords_encrypted" global variable
 * into a shared key set. For each of three groups (system_config rows, the SnmpV3User JSON store
 * and system_vcenters rows), it either sets that group's done flag or runs the group's encryption
 * routine. Each routine encrypts, adds its key to the set, writes the joined set back and commits,
 * and takes the key out again on failure. The shared flagLock makes flag readers wait, for up to
 * ten seconds, while an encryption run is in progress.
 */
package com.pelvemex.util;

import com.google.common.collect.Lists;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DbPasswordUtil {
    private static final PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("webservice");

    /**
     * Keys of the password groups already encrypted, loaded by selectivelyEncryptPasswords; it
     * stays null until that method runs, and only that method calls the routines that add to it.
     */
    private static Set<String> encryptedPasswordsKeySet = null;
    /**
     * Set only after the sys config transaction commits; read through isSysConfigEncrypted while
     * holding flagLock.
     */
    private static boolean isSysConfigEncrypted = false;
    /**
     * Set only after the system_vcenters transaction commits; it decides whether
     * encryptHypervisorMgrPassword and decryptHypervisorMgrPassword transform values at all.
     */
    private static boolean isHypervisorManagerConfigEncrypted = false;

    /**
     * The encryption routines hold this lock for their whole run, so readEncryptedFlag cannot see
     * a flag before the matching transaction has committed or aborted.
     */
    private static Lock flagLock = new ReentrantLock();

    /**
     * One entry per password group in the passwords_encrypted global variable; the stored value is
     * the set joined with commas, in set iteration order.
     */
    protected static String SYS_CONFIG_ENCRYPTED_KEY = "sysconfig";
    protected static String SNMP_V3_USER_ENCRYPTED_KEY = "snmpv3user";
    protected static String HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS = "hypervisorManagerConfig";

    /**
     * Encrypts sensitive passwords stored in the databases, skipping those already recorded as encrypted.
     */
    public static synchronized void selectivelyEncryptPasswords() {
        try {
            // A null global variable means no group has been recorded yet, so all three groups are
            // attempted.
            String encryptedPasswordKeys
                    = new GetGlobalVar("passwords_encrypted",
                    DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();
            if (null == encryptedPasswordKeys) {
                encryptedPasswordsKeySet = new HashSet<String>();
            } else {
                encryptedPasswordsKeySet = PelvemexStringUtils.createTrimmedSet(encryptedPasswordKeys, ",");
            }

            // A failure in one group does not stop the later groups; failed keys are collected and
            // reported in one log message after all three have been tried.
            List<String> failedEncryptionKeys = Lists.newArrayList();

            // Groups that are already recorded only get their in-memory flag set, so their
            // passwords are not encrypted a second time on later startups.
            if (encryptedPasswordsKeySet.contains(SYS_CONFIG_ENCRYPTED_KEY)) {
                isSysConfigEncrypted = true;
            } else {
                if (!encryptSysConfigValues()) {
                    failedEncryptionKeys.add(SYS_CONFIG_ENCRYPTED_KEY);
                }
            }

            if (encryptedPasswordsKeySet.contains(SNMP_V3_USER_ENCRYPTED_KEY)) {
                // The SNMP flag is kept by PersistenceService instead of a field in this class.
                PersistenceService.getInstance().setSnmpV3UserEncrypted(true);
            } else {
                if (!encryptSnmpV3User()) {
                    failedEncryptionKeys.add(SNMP_V3_USER_ENCRYPTED_KEY);
                }
            }

            if (encryptedPasswordsKeySet.contains(HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS)) {
                isHypervisorManagerConfigEncrypted = true;
            } else {
                if (!encryptHypervisorManagerPassword()) {
                    failedEncryptionKeys.add(HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS);
                }
            }

            if (CollectionUtils.isNotEmpty(failedEncryptionKeys)) {
                Log.log(Log.Message.UPGRADE_PATH_PASSWORD_ENCRYPTION_FAILED,
                        failedEncryptionKeys);
            }

        } catch (Exception e) {
            Log.log(Log.Message.UNABLE_TO_ENCRYPT_DB, e);
        }
    }

    /**
     * Encrypts the auth and priv passwords of the first SnmpV3User read from the JSON store. The
     * work runs in two locked phases: the first reads the users and, if there are none, only
     * records the key; the second encrypts, overwrites the stored user and records the key.
     */
    private static boolean encryptSnmpV3User() {
        PersistenceService persistenceService = PersistenceService.getInstance();
        // The SnmpV3User type is registered before it is read; the same registration is repeated
        // before the overwrite.
        persistenceService.register(SnmpV3User.class, 64 * 1024, 2);

        String token = null;

        flagLock.lock();
        List<Updatable> users;

        try {
            users = PersistenceService.getInstance().read(SnmpV3User.class);

            // With no users stored there is nothing to encrypt, but the key is still recorded so
            // that later runs skip this group.
            if (CollectionUtils.isEmpty(users)) {
                token = updateEncryptedKeysForSnmpUser();
                persistenceService.setSnmpV3UserEncrypted(true);
                return true;
            }
        } catch (Exception e) {
            tlogger.debug("Unable to encrypt existing SnmpV3User passwords in DB", e);
            if (null != token) {
                try {
                    DatabaseTransaction.abortTxn(token);
                } catch (SQLException sqle) {
                    tlogger.debug("Unable to abort DB transaction to set the password encryption state",
                            sqle);
                }
            }
            return false;
        } finally {
            flagLock.unlock();
        }

        // The lock is released between the two phases, so the second phase works on the users list
        // as it was read in the first phase.
        flagLock.lock();
        SnmpV3User user = (SnmpV3User) users.get(0);
        // The clone keeps the plaintext passwords so that the store can be written back with them
        // if encryption or persisting fails partway through.
        SnmpV3User backupOriginalUser = (SnmpV3User) user.clone();

        try {
            user.setAuthPassword(JceEncryption.encrypt(user.getAuthPassword()));
            user.setPrivPassword(JceEncryption.encrypt(user.getPrivPassword()));
            persistenceService.register(SnmpV3User.class, 64 * 1024, 2);
            persistenceService.overwrite(SnmpV3User.class, user);
            token = updateEncryptedKeysForSnmpUser();
            persistenceService.setSnmpV3UserEncrypted(true);
        } catch (Exception e) {
            try {
                tlogger.debug("Unable to encrypt SnmpV3User JSON DB", e);
                persistenceService.write(SnmpV3User.class, backupOriginalUser);

                if (null != token) {
                    DatabaseTransaction.abortTxn(token);
                }
                return false;
            } catch (IOException ioe) {
                tlogger.debug("Unable to restore SnmpV3User JSON DB after failed update", ioe);
                return false;
            } catch (SQLException sqle) {
                tlogger.debug("Unable to abort DB transaction to set the password encryption state",
                        sqle);
                return false;
            }
        } finally {
            flagLock.unlock();
        }

        return true;
    }

    /**
     * Persists the set with the SNMP key added, in its own transaction. The transaction is begun
     * before the key is added, so a failure to begin leaves the set unchanged. If the write or the
     * commit throws, the key is removed and the transaction aborted before the exception
     * propagates, which keeps the in-memory set matching the database.
     */
    private static String updateEncryptedKeysForSnmpUser() throws SQLException, PersistenceException {
        String token;
        token = DatabaseTransaction.beginTxn(DatabaseOperation.DatabaseId.ConfigurationDatabase);
        encryptedPasswordsKeySet.add(SNMP_V3_USER_ENCRYPTED_KEY);
        boolean committed = false;
        try {
            new SetGlobalVar("passwords_encrypted",
                    StringUtils.join(encryptedPasswordsKeySet, ",")).execute();
            DatabaseTransaction.commitTxn(token);
            committed = true;
        } finally {
            if (!committed) {
                encryptedPasswordsKeySet.remove(SNMP_V3_USER_ENCRYPTED_KEY);
                DatabaseTransaction.abortTxn(token);
            }
        }
        return token;
    }

    /**
     * Encrypts three system_config passwords in one transaction, so the three updates and the
     * recorded key either commit together or not at all. The in-memory flag is set only after the
     * commit succeeds.
     */
    private static boolean encryptSysConfigValues() {
        flagLock.lock();
        String token = null;

        try {
            token = DatabaseTransaction.beginTxn(DatabaseOperation.DatabaseId.ConfigurationDatabase);
            // Every update goes through this transaction's connection, so an abort undoes whatever
            // has already been written.
            Connection conn = DatabaseTransaction.getConnectionByToken(token);

            boolean success = encryptConfigValue(token, conn,
                    SystemConfigKey.ALERTS_EMAIL_SMTP_PASSWORD.toString());
            if (!success) {
                DatabaseTransaction.abortTxn(token);
                return false;
            }
            success = encryptConfigValue(token, conn,
                    SystemConfigKey.PHONE_HOME_PROXY_PASSWORD.toString());
            if (!success) {
                DatabaseTransaction.abortTxn(token);
                return false;
            }
            success = encryptConfigValue(token, conn,
                    SystemConfigKey.DATASTORE_IPMI_PASSWORD.toString());
            if (!success) {
                DatabaseTransaction.abortTxn(token);
                return false;
            }

            // The key is added before the write because the stored value is built from the set;
            // the catch block removes it again if the write or the commit fails.
            encryptedPasswordsKeySet.add(SYS_CONFIG_ENCRYPTED_KEY);
            new SetGlobalVar("passwords_encrypted", StringUtils.join(encryptedPasswordsKeySet,
                    ",")).execute();

            DatabaseTransaction.commitTxn(token);
            isSysConfigEncrypted = true;
        } catch (Exception e) {
            tlogger.debug("Unable to encrypt system config values", e);
            encryptedPasswordsKeySet.remove(SYS_CONFIG_ENCRYPTED_KEY);

            if (null != token) {
                try {
                    DatabaseTransaction.abortTxn(token);
                } catch (SQLException sqle) {
                    tlogger.debug("Could not abort transaction to encrypt sys config values", sqle);
                }
            }
            return false;
        } finally {
            flagLock.unlock();
        }

        return true;
    }

    /**
     * Returns true without touching the row when the stored value is blank or missing, so an unset
     * password does not count as a failure. For a value that is present, it returns false when the
     * UPDATE changes a number of rows other than one.
     */
    private static boolean encryptConfigValue(String token, Connection conn, String key)
            throws SQLException, GeneralSecurityException, UnsupportedEncodingException {
        String password = getConfigValue(conn, key);
        if (StringUtils.isNotBlank(password)) {
            tlogger.info("Encrypting system_config values with key " + key);
            password = JceEncryption.encrypt(password);
            PreparedStatement statement
                    = conn.prepareStatement("UPDATE system_config SET value = ? WHERE name = ?");
            try {
                statement.setString(1, password);
                statement.setString(2, key);
                if (statement.executeUpdate() != 1) {
                    return false;
                }
            } finally {
                statement.close();
            }
        }

        return true;
    }

    /**
     * Returns the value column of the first row whose name matches, or null when no row matches.
     */
    private static String getConfigValue(Connection conn, String key)
            throws SQLException {
        PreparedStatement statement
                = conn.prepareStatement("SELECT value FROM system_config WHERE name = ?");
        try {
            statement.setString(1, key);
            ResultSet rs = statement.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString("value");
                }
            } finally {
                rs.close();
            }
        } finally {
            statement.close();
        }
        return null;
    }

    /**
     * Follows the same transaction pattern as encryptSysConfigValues. The system_vcenters rows are
     * encrypted only when the upgrade source version is earlier than the first encrypted version;
     * otherwise only the key is recorded.
     */
    private static boolean encryptHypervisorManagerPassword() {
        String token = null;
        flagLock.lock();
        try {
            token = DatabaseTransaction.beginTxn(DatabaseOperation.DatabaseId.ConfigurationDatabase);
            Connection conn = DatabaseTransaction.getConnectionByToken(token);

            // If the upgrade info cannot be read, this check throws, the catch returns false and
            // the key stays unrecorded, so a later run tries the group again.
            if (!isSystemVcentersTableAlreadyEncrypted()) {
                List<VcenterConfigSo> vCenterConfigList = getHypervisorManagerPasswords(conn);
                boolean success = encryptHypervisorPasswords(token, conn, vCenterConfigList);
                if (!success) {
                    DatabaseTransaction.abortTxn(token);
                    return false;
                }
            }
            encryptedPasswordsKeySet.add(HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS);
            new SetGlobalVar("passwords_encrypted", StringUtils.join(encryptedPasswordsKeySet,
                    ",")).execute();

            DatabaseTransaction.commitTxn(token);
            isHypervisorManagerConfigEncrypted = true;
        } catch (Exception e) {
            tlogger.debug("Unable to encrypt hypervisor manager password values", e);
            encryptedPasswordsKeySet.remove(HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS);

            if (null != token) {
                try {
                    DatabaseTransaction.abortTxn(token);
                } catch (SQLException sqle) {
                    tlogger.debug("Could not abort transaction to encrypt hypervisor manager password values",
                            sqle);
                }
            }
            return false;
        } finally {
            flagLock.unlock();
        }

        return true;
    }

    /**
     * Encrypts each row's password, matched by host; a null or empty list counts as success. It
     * returns false as soon as one update changes a row count other than one. For example, if two
     * rows share a host, that update changes two rows and the caller aborts the whole transaction.
     */
    private static boolean encryptHypervisorPasswords(String token, Connection conn,
            List<VcenterConfigSo> vCenterConfigList)
            throws SQLException, UnsupportedEncodingException, GeneralSecurityException {
        if (CollectionUtils.isEmpty(vCenterConfigList)) {
            return true;
        }

        for (VcenterConfigSo info : vCenterConfigList) {
            // A new statement is prepared for each row and closed in finally, including on the
            // early return.
            PreparedStatement st = conn.prepareStatement(
                    "UPDATE system_vcenters SET password = ? WHERE host = ?");
            try {
                st.setString(1, JceEncryption.encrypt(info.password));
                st.setString(2, info.host);

                int result = st.executeUpdate();

                if (result != 1) {
                    return false;
                }
            } finally {
                st.close();
            }
        }

        return true;
    }

    /**
     * Reads every host and its stored password into value objects; an empty table gives an empty
     * list.
     */
    private static List<VcenterConfigSo> getHypervisorManagerPasswords(Connection conn)
            throws SQLException {
        PreparedStatement statement
                = conn.prepareStatement("SELECT host,password FROM system_vcenters");
        List<VcenterConfigSo> vCenterConfigList = Lists.newArrayList();
        try {
            ResultSet rs = statement.executeQuery();
            try {
                while (rs.next()) {
                    VcenterConfigSo vCenterConfig = new VcenterConfigSo();
                    vCenterConfig.host = rs.getString("host");
                    vCenterConfig.password = rs.getString("password");
                    vCenterConfigList.add(vCenterConfig);
                }
            } finally {
                rs.close();
            }
        } finally {
            statement.close();
        }
        return vCenterConfigList;
    }

    public static boolean isSysConfigEncrypted() {
        return readEncryptedFlag(() -> isSysConfigEncrypted, "sys config");
    }

    public static boolean isHypervisorPasswordsEncrypted() {
        return readEncryptedFlag(() -> isHypervisorManagerConfigEncrypted, "hypervisor manager password");
    }

    /**
     * Reads the flag while holding flagLock, waiting up to ten seconds for a running encryption
     * routine to finish. On a timeout or an interrupt it throws IllegalStateException instead of
     * returning a state it could not confirm.
     */
    private static boolean readEncryptedFlag(BooleanSupplier flag, String passwordDescription) {
        try {
            if (flagLock.tryLock(10, TimeUnit.SECONDS)) {
                // only release the lock once it has actually been acquired
                try {
                    return flag.getAsBoolean();
                } finally {
                    flagLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Unable to retrieve " + passwordDescription
                    + " encryption state because the flag lock attempt was interrupted",
                    e);
        }

        throw new IllegalStateException("Unable to retrieve " + passwordDescription
                + " encryption state because the retrieval timed out");
    }

    /**
     * This method reads the upgrade info file to determine if the system_vcenters table was already
     * encrypted during a previous migration. If the system_vcenters was already
     * encrypted then do not encrypt it again.
     *
     * We use 4.3.1.1 as the first version when this encryption was added.
     */
    private static boolean isSystemVcentersTableAlreadyEncrypted() throws UnexpectedInternalException {
        final String firstEncryptedVersion = "4.3.1.1";
        String upgradeSourceVersion = null;

        try {
            upgradeSourceVersion = Platform.get().getUpgradedFromVersion();

            if (StringUtils.equals("0.0.0.0",
                    upgradeSourceVersion)) {
                return true;
            }

            if (Util.compareVersionStrings(upgradeSourceVersion, firstEncryptedVersion) < 0) {
                return false;
            }

            return true;
        } catch (IOException e) {
            tlogger.debug("Failed to read the upgrade info file. Reason: " + e);
            throw new UnexpectedInternalException("Failed to read the upgrade info file");
        } catch (UnexpectedInternalException e) {
            tlogger.debug("Attribute not present in file. Reason: " + e);
            throw new UnexpectedInternalException("Attribute not present in file");
        } catch (InvalidParameterValueException e) {
            tlogger.debug("Unexpected format of the versions. Details: " + e);
            throw new UnexpectedInternalException("Unexpected format of the versions");
        }
    }

    /**
     * Encrypts only after the hypervisor group has been marked encrypted, so new values are stored
     * in the same form as the existing rows. Before that point, or if encryption throws, the
     * plaintext is returned. The flag read can throw IllegalStateException.
     */
    public static String encryptHypervisorMgrPassword(String value) {
        if (isHypervisorPasswordsEncrypted()) {
            try {
                return JceEncryption.encrypt(value);
            } catch (Exception e) {
                tlogger.debug("Unable to encrypt hypervisor manager password", e);
                return value; // Just return the unencrypted value
            }
        }
        return value;
    }

    /**
     * Works like the encrypt method in reverse: the value is returned unchanged when the group is
     * not marked encrypted or when decryption throws, so a value that cannot be decrypted comes
     * back as given.
     */
    public static String decryptHypervisorMgrPassword(String value) {
        if (isHypervisorPasswordsEncrypted()) {
            try {
                return JceEncryption.decrypt(value);
            } catch (Exception e) {
                tlogger.debug("Unable to decrypt hypervisor manager password", e);
                return value; // Just return the value as it is
            }
        }
        return value;
    }
}
