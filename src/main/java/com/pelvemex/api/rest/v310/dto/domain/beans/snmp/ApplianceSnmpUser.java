/*
 * Models an SNMP user with an authentication protocol and password and a privacy protocol and
 * password, plus int codes that map each protocol enum to and from numbers. validate() applies the
 * password and protocol rules and returns the first violation. The full constructor runs validate
 * and turns a failure into an IllegalArgumentException, while the no-arg constructor and the
 * setters do not check the object as a whole. The password setters enforce the length rule only on
 * non-empty values.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snmp;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType
public class ApplianceSnmpUser extends PelvemexObject {
    private String username;

    private ApplianceSnmpAuthProtocol authProtocol;

    @AuditLogExclude
    private String authPassword;

    private ApplianceSnmpPrivacyProtocol privacyProtocol;

    @AuditLogExclude
    private String privacyPassword;

    @XmlEnum(String.class)
    public enum ApplianceSnmpAuthProtocol {
        NONE(0),
        MD5(1),
        SHA(2);

        private int code;

        private ApplianceSnmpAuthProtocol(int c) {
            code = c;
        }

        /**
         * Linear search over values(), so a code with no constant, such as 3, throws
         * IllegalArgumentException. This overloads the enum's built-in valueOf(String), which
         * still looks up by name.
         */
        public static ApplianceSnmpAuthProtocol valueOf(int c) {
            for (ApplianceSnmpAuthProtocol state : ApplianceSnmpAuthProtocol.values()) {
                if (state.code == c) {
                    return state;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        public int intValue() {
            return this.code;
        }
    }

    @XmlEnum(String.class)
    public enum ApplianceSnmpPrivacyProtocol {
        NONE(0),
        PRIV_DES(1),
        PRIV_3DES(2),
        PRIV_AES128(3);

        private int code;

        private ApplianceSnmpPrivacyProtocol(int c) {
            code = c;
        }

        /**
         * Same lookup as the auth enum: valueOf(3) returns PRIV_AES128 and valueOf(4) throws.
         */
        public static ApplianceSnmpPrivacyProtocol valueOf(int c) {
            for (ApplianceSnmpPrivacyProtocol state : ApplianceSnmpPrivacyProtocol.values()) {
                if (state.code == c) {
                    return state;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        public int intValue() {
            return this.code;
        }
    }

    public ApplianceSnmpUser() {
    }

    public ApplianceSnmpUser(String username, ApplianceSnmpAuthProtocol authProtocol, String authPassphrase,
            ApplianceSnmpPrivacyProtocol privProtocol, String privPassphrase) {
        this.username = username;
        this.authProtocol = authProtocol;
        this.authPassword = authPassphrase;
        this.privacyProtocol = privProtocol;
        this.privacyPassword = privPassphrase;

        // An empty username is allowed here. A failure becomes an IllegalArgumentException
        // carrying the PelvemexError message when the response entity has one.
        WebApplicationException exception = validate(true);
        if (exception != null) {
            PelvemexError error = (PelvemexError) exception.getResponse().getEntity();
            if (error != null) {
                throw new IllegalArgumentException(error.getMessage());
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The branches form an else-if chain, so only the first broken rule is reported. authProtocol
     * is compared with NONE by reference, so a null protocol also requires an auth password.
     */
    public WebApplicationException validate(boolean allowEmptyUsername) {
        if (!allowEmptyUsername && StringUtils.isEmpty(this.username)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "username",
                    "Value is empty.");
        } else if (this.authProtocol != ApplianceSnmpAuthProtocol.NONE &&
                (StringUtils.isEmpty(this.authPassword) || this.authPassword.length() < 8)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "authPassword",
                    "Password length must be at least 8 bytes long.");

        } else if (this.privacyProtocol != ApplianceSnmpPrivacyProtocol.NONE) {
            // A null, empty or 7-character password fails here and an 8-character one passes.
            if (StringUtils.isEmpty(this.privacyPassword) || this.privacyPassword.length() < 8) {
                return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST,
                        "privacyPassword", "Password length must be at least 8 bytes long.");

            }
            // Rejects privacy without authentication. For example, PRIV_DES with password
            // "abcdefgh" and auth NONE passes the length check, then fails on "privacyProtocol".
            if (this.authProtocol == ApplianceSnmpAuthProtocol.NONE) {
                return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST,
                        "privacyProtocol", "Authentication protocol cannot be NONE.");

            }
        }
        return null;
    }

    @XmlAttribute
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    @XmlAttribute
    public ApplianceSnmpAuthProtocol getAuthProtocol() {
        return this.authProtocol;
    }

    public void setAuthProtocol(ApplianceSnmpAuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
    }

    @XmlAttribute
    public String getAuthPassword() {
        return this.authPassword;
    }

    /**
     * Null or empty is stored without error, and only a non-empty value shorter than 8 characters
     * throws.
     */
    public void setAuthPassphrase(String authPassword) {
        if (!StringUtils.isEmpty(authPassword) && authPassword.length() < 8) {
            throw new IllegalArgumentException("Password length must be at least 8 bytes long");
        }
        this.authPassword = authPassword;
    }

    /**
     * This private setter is named to match getAuthPassword and delegates, so the same length rule
     * applies.
     */
    private void setAuthPassword(String authPassword) {
        setAuthPassphrase(authPassword);
    }

    @XmlAttribute
    public ApplianceSnmpPrivacyProtocol getPrivacyProtocol() {
        return this.privacyProtocol;
    }

    public void setPrivacyProtocol(ApplianceSnmpPrivacyProtocol privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }

    @XmlAttribute
    public String getPrivacyPassword() {
        return this.privacyPassword;
    }

    /**
     * Same rule as setAuthPassphrase: null or empty is accepted, and a non-empty value under 8
     * characters throws.
     */
    public void setPrivacyPassword(String privacyPassword) {
        if (!StringUtils.isEmpty(privacyPassword) && privacyPassword.length() < 8) {
            throw new IllegalArgumentException("Password length must be at least 8 bytes long.");
        }
        this.privacyPassword = privacyPassword;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
