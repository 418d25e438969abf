/*
 * Describes one SNMP user: a name, an authentication protocol with its password and a privacy
 * protocol with its password. validate checks that each chosen protocol has a password and that
 * privacy is used only together with authentication. It returns the first problem as a
 * WebApplicationException, or null, for the caller to throw. The two nested enums pair each
 * protocol constant with an integer code and convert in both directions through intValue and
 * valueOf(int).
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.snmp;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

/**
 * {
 * 		"username" : "",
 * 		"authProtocol" : "enum ApplianceSnmpAuthProtocol",
 * 		"authPassword" : "",
 * 		"privacyProtocol" : "enum ApplianceSnmpPrivacyProtocol",
 * 		"privacyPassword" : ""
 * }
 */
@XmlType
public class ApplianceSnmpUser extends PelvemexObject {
    @XmlEnum(String.class)
    public static enum ApplianceSnmpAuthProtocol {
        NONE(0),
    	MD5(1),
        SHA(2);
        private int code;

        private ApplianceSnmpAuthProtocol(int c) {
            code = c;
        }

        /**
         * Scans values() in order; for example 2 gives SHA, while 3 or -1 throws
         * IllegalArgumentException. This overload takes an int, so the name-based valueOf(String)
         * from Enum still works alongside it.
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
            return code;
        }
    };

    @XmlEnum(String.class)
    public static enum ApplianceSnmpPrivacyProtocol {
        NONE(0),
        PRIV_DES(1),
        PRIV_3DES(2),
        PRIV_AES128(3);
        private int code;

        private ApplianceSnmpPrivacyProtocol(int c) {
            code = c;
        }

        /**
         * Same scan as in the auth enum: 3 gives PRIV_AES128, and any code outside 0 to 3 throws
         * IllegalArgumentException.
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
            return code;
        }
    };

    private String username;
    private ApplianceSnmpAuthProtocol authProtocol;
    private String authPassword;
    private ApplianceSnmpPrivacyProtocol privacyProtocol;
    private String privacyPassword;

    public ApplianceSnmpUser() {
    }

    public ApplianceSnmpUser(String username, ApplianceSnmpAuthProtocol authProtocol, String authPassphrase,
            ApplianceSnmpPrivacyProtocol privProtocol, String privPassphrase) {
        this.username = username;
        this.authProtocol = authProtocol;
        this.authPassword = authPassphrase;
        this.privacyProtocol = privProtocol;
        this.privacyPassword = privPassphrase;
    }

    /**
     * Checks run in a fixed order, and the first failure is returned rather than thrown. A null
     * protocol counts as not NONE, so a null authProtocol still demands authPassword, and a null
     * privacyProtocol demands a privacy password and a non-NONE authProtocol.
     */
    public WebApplicationException validate(boolean allowEmptyUsername) {
        if (!allowEmptyUsername && StringUtils.isEmpty(username)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST,
                    "username", "Value is empty.");
        }

        if (authProtocol != ApplianceSnmpAuthProtocol.NONE && StringUtils.isEmpty(authPassword)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST,
                    "authPassword", "Value is empty.");
        }

        if (privacyProtocol != ApplianceSnmpPrivacyProtocol.NONE) {
            if (StringUtils.isEmpty(privacyPassword)) {
                return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_INVALID_REQUEST, "privacyPassword", "Value is empty.");
            }

            // Example: authProtocol NONE with PRIV_DES and a privacy password set fails here,
            // because privacy needs authentication; with MD5 instead, validate returns null.
            if (authProtocol == ApplianceSnmpAuthProtocol.NONE) {
                return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_INVALID_REQUEST, "privacyProtocol", "Authentication protocol cannot be NONE.");
            }
        }
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    public ApplianceSnmpAuthProtocol getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(ApplianceSnmpAuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * Writes the same field as setAuthPassword, so either setter sets the authentication password.
     */
    public void setAuthPassphrase(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public ApplianceSnmpPrivacyProtocol getPrivacyProtocol() {
        return privacyProtocol;
    }

    public void setPrivacyProtocol(ApplianceSnmpPrivacyProtocol privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        this.privacyPassword = privacyPassword;
    }

	/**
	 * Leaves out both passwords, so only the name and the two protocols appear.
	 */
	@Override
	public String toString() {
		return "ApplianceSnmpUser [username=" + username + ", authProtocol=" + authProtocol + ", privacyProtocol="
				+ privacyProtocol + "]";
	}
}
