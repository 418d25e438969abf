package com.pelvemex.snmp;

import com.pelvemex.persist.Updatable;
import com.pelvemex.snmp.config.AuthProtocol;
import com.pelvemex.snmp.config.PrivacyProtocol;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

/**
 * A persisted SNMPv3 (USM) user. The protocols are kept by name (AuthProtocol, PrivacyProtocol).
 */
public class SnmpV3User extends Updatable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String authProtocol = AuthProtocol.NONE.name();
    private String authPassword;
    private String privProtocol = PrivacyProtocol.NONE.name();
    private String privPassword;

    public SnmpV3User() {
    }

    public SnmpV3User(String username, String authProtocol, String authPassword, String privProtocol,
            String privPassword) {
        this.username = username;
        this.authProtocol = authProtocol;
        this.authPassword = authPassword;
        this.privProtocol = privProtocol;
        this.privPassword = privPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(AuthProtocol authProtocol) {
        this.authProtocol = authProtocol.name();
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivProtocol(PrivacyProtocol privProtocol) {
        this.privProtocol = privProtocol.name();
    }

    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    private AuthProtocol auth() {
        return StringUtils.isEmpty(authProtocol) ? AuthProtocol.NONE
                : AuthProtocol.valueOf(authProtocol.toUpperCase(Locale.ENGLISH));
    }

    private PrivacyProtocol priv() {
        return StringUtils.isEmpty(privProtocol) ? PrivacyProtocol.NONE
                : PrivacyProtocol.valueOf(privProtocol.toUpperCase(Locale.ENGLISH));
    }

    public OID getAuthProtocolOID() {
        return auth().getOID();
    }

    public OID getPrivProtocolOID() {
        return priv().getOID();
    }

    public int getSecurityLevel() {
        return level().getSnmpValue();
    }

    /**
     * Name of the security level, which is also the name of the user's access group.
     */
    public String getSecurityLevelString() {
        return level().toString();
    }

    private SecurityLevel level() {
        if (auth() == AuthProtocol.NONE) {
            return SecurityLevel.noAuthNoPriv;
        }
        return priv() == PrivacyProtocol.NONE ? SecurityLevel.authNoPriv : SecurityLevel.authPriv;
    }

    /**
     * Same user settings, whatever the id, so an unchanged user is not written again.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnmpV3User)) {
            return false;
        }
        SnmpV3User u = (SnmpV3User) o;
        return Objects.equals(username, u.username) && Objects.equals(authProtocol, u.authProtocol)
                && Objects.equals(authPassword, u.authPassword) && Objects.equals(privProtocol, u.privProtocol)
                && Objects.equals(privPassword, u.privPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(username);
    }
}
