/*
 * Writes one named value into system_config, encrypting it first when the key is a password key
 * and system config encryption is turned on. executeImpl tries an UPDATE by name and falls back to
 * an INSERT when no row matched. The row is therefore created on the first write and overwritten
 * on later writes.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.util.DbPasswordUtil;
import com.pelvemex.util.crypt.JceEncryption;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SetSystemConfigValue extends DatabaseTransaction {
    private SystemConfigKey name;
    private String value;

    private static final Logger logger = Logger.getLogger("transactions");

    public SetSystemConfigValue(SystemConfigKey name, SystemConfigValue value) {
        this.name = name;
        // The value is converted to text here at construction, so a null SystemConfigValue fails
        // before any SQL runs.
        this.value = value.toString();
    }

    @Override
    protected Object executeImpl() throws SQLException {

        // Encrypts before both statements, so the UPDATE and the fallback INSERT store the same
        // text.
        value = encryptValue(value);
        PreparedStatement st1 = prepareStatement("UPDATE system_config SET value = ? WHERE name = ?");
        st1.setString(1, value);
        st1.setString(2, name.toString());
        int rowsChanged = st1.executeUpdate();
        // Zero changed rows means no row with this name exists yet.
        if (rowsChanged == 0) {
            PreparedStatement st2 = prepareStatement("INSERT INTO system_config (name, value) VALUES (? , ?)");
            st2.setString(1, name.toString());
            st2.setString(2, value);
            st2.executeUpdate();
        }
        return null;
    }

    /**
     * Any encryption failure is logged and rethrown as SQLException, which matches the exception
     * executeImpl declares. Keys that are not password keys pass through unchanged.
     */
    private String encryptValue(String valToEncrypt) throws SQLException {
        if (SystemConfigKey.isPasswordKey(name) && DbPasswordUtil.isSysConfigEncrypted()) {
            try {
                return JceEncryption.encrypt(valToEncrypt);
            } catch (Exception e) {
                logger.error("Unable to encrypt key " + name.toString(), e);
                throw new SQLException("Unable to encrypt key " + name.toString(), e);
            }
        } else {
            return valToEncrypt;
        }
    }
}
