/*
 * Reads one row from system_config by key name and wraps its value, first decrypting it when the
 * key is a password key and stored config values are encrypted.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.util.DbPasswordUtil;
import com.pelvemex.util.crypt.JceEncryption;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * GetSystemConfigValue.java - Gets the system configuration value.
 *
 */
public class GetSystemConfigValue extends DatabaseOperation<SystemConfigValue> {

    private static final Logger logger = Logger.getLogger("transactions");

    private SystemConfigKey name;

    public GetSystemConfigValue(SystemConfigKey name) {
        this.name = name;
    }

    @Override
    protected SystemConfigValue executeImpl() throws SQLException {
        PreparedStatement st = prepareStatement("SELECT value FROM system_config WHERE name = ?");
        // name must be non-null here, since its toString() is what the name column is matched
        // against.
        st.setString(1, name.toString());

        ResultSet rs = st.executeQuery();
        // With no matching row the value stays null and SystemConfigValue is built from null;
        // decryption is only attempted on a value actually read.
        String value = null;
        if (rs.next()) {
            value = rs.getString("value");
            value = decryptValue(value);
        }

        return new SystemConfigValue(value);
    }

    private String decryptValue(String value) {
        // If password key and password is encrypted in DB
        if (SystemConfigKey.isPasswordKey(name) && DbPasswordUtil.isSysConfigEncrypted()) {
            try {
                return JceEncryption.decrypt(value);
            } catch (Exception e) {
                logger.error("Unable to decrypt key " + name.toString(), e);
            }
        }
        return value;
    }
}
