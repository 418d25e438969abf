/*
 * Converts between the persisted RBAC classes, which carry XStream aliases, and the model classes
 * in com.pelvemex.rbac.model, using static methods with no shared state. adaptToConfig builds a
 * full RbacExternalConfig by handing its nested ADS and LDAP parts and its type to the smaller
 * adapters, and the LDAP adapters in turn hand off their TLS and schema enums. The enum adapters
 * match constants one by one and send anything unmatched, null included, to a fallback constant.
 * Conversion toward the persisted side covers only the ADS and LDAP sub-configs and the enums.
 */
package com.pelvemex.rbac.persist;

import com.pelvemex.rbac.model.AdsConfig;
import com.pelvemex.rbac.model.LdapConfig;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Adapter {
    /**
     * Returns null for a null input. The nested adapters it calls each return null for null, so a
     * persisted config without ADS or LDAP parts yields a result with those parts null.
     */
    public static RbacExternalConfig adaptToConfig(PersistedRbacConfig config)
            throws GeneralSecurityException, IOException {
        if (config == null) {
            return null;
        }

        RbacExternalConfig result = new RbacExternalConfig();
        result.setAdsConfig(adaptToAdsConfig(config.getAdsConfig()));
        result.setLdapConfig(adaptToLdapConfig(config.getLdapConfig()));
        result.setAttemptDiscovery(config.isAttemptDiscovery());
        result.setDnsDomain(config.getDnsDomain());

        // The stored password is decrypted only for non-ADS types, so an ADS config leaves the
        // result's password unset. A null type also takes the decrypt path and is then mapped to
        // TEST below. The declared checked exceptions can come from this decryption step.
        if (config.getType() != PersistedRbacConfig.AuthConfigType.ADS) {
            result.setPassword(JceEncryption.decrypt(config.getPassword()));
        }

        result.setType(adaptToAuthType(config.getType()));
        result.setUsername(config.getUsername());

        return result;
    }

    /**
     * Copies the four ADS fields one by one and returns null for a null input. PersistedAdsConfig
     * stores the servers list it is given as is.
     */
    public static PersistedAdsConfig adaptToPersistedAdsConfig(AdsConfig config) {
        PersistedAdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new PersistedAdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
            adsConfig.setLastPasswordReset(config.getLastPasswordReset());
        }
        return adsConfig;
    }

    public static PersistedLdapConfig adaptToPersistedLdapConfig(LdapConfig config) {
        PersistedLdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new PersistedLdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            // TLS and schema go through their own adapters, so a null value on the model side is
            // stored as REQUIRED and FREEIPA rather than as null.
            ldapConfig.setUseTls(adaptPersistedLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptPersistedLdapSchemaType(config.getSchemaType()));
        }
        return ldapConfig;
    }

    /**
     * Matches by constant identity. TEST, null and any model constant without a branch all become
     * TEST, so a constant added to the model enum is persisted as TEST unless a branch is added
     * for it.
     */
    public static PersistedRbacConfig.AuthConfigType adaptToPersistedAuthType(RbacExternalConfig.AuthConfigType type) {
        if (RbacExternalConfig.AuthConfigType.ADS == type) {
            return PersistedRbacConfig.AuthConfigType.ADS;
        } else if (RbacExternalConfig.AuthConfigType.LDAP == type) {
            return PersistedRbacConfig.AuthConfigType.LDAP;
        } else if (RbacExternalConfig.AuthConfigType.DISABLED == type) {
            return PersistedRbacConfig.AuthConfigType.DISABLED;
        } else {
            return PersistedRbacConfig.AuthConfigType.TEST;
        }
    }

    /**
     * Uses the same fallback as the other direction: a null persisted type becomes TEST, which is
     * the type adaptToConfig gives a config that has no type.
     */
    public static RbacExternalConfig.AuthConfigType adaptToAuthType(PersistedRbacConfig.AuthConfigType type) {
        if (PersistedRbacConfig.AuthConfigType.ADS == type) {
            return RbacExternalConfig.AuthConfigType.ADS;
        } else if (PersistedRbacConfig.AuthConfigType.LDAP == type) {
            return RbacExternalConfig.AuthConfigType.LDAP;
        } else if (PersistedRbacConfig.AuthConfigType.DISABLED == type) {
            return RbacExternalConfig.AuthConfigType.DISABLED;
        } else {
            return RbacExternalConfig.AuthConfigType.TEST;
        }
    }

    /**
     * Inverse of adaptToPersistedAdsConfig. lastPasswordReset, which PersistedAdsConfig defaults
     * to -1, is copied unchanged, so an unset value stays -1 in the model.
     */
    public static AdsConfig adaptToAdsConfig(PersistedAdsConfig config) {
        AdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new AdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
            adsConfig.setLastPasswordReset(config.getLastPasswordReset());
        }
        return adsConfig;
    }

    /**
     * Returns null for a null input. A null TLS or schema value in storage comes back as REQUIRED
     * or FREEIPA, through the fallbacks of the enum adapters.
     */
    public static LdapConfig adaptToLdapConfig(PersistedLdapConfig config) {
        LdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new LdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            ldapConfig.setUseTls(adaptLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptLdapSchemaType(config.getSchemaType()));
        }
        return ldapConfig;
    }

    /**
     * Expects a non-null account, since its getters are called with no check. Both password fields
     * and the failed-attempt counters are copied as stored, with no decryption, unlike the config
     * password in adaptToConfig.
     */
    public static UserAccount adaptUserAccount(PersistedUserAccount account) {
        UserAccount userAccount = new UserAccount(account.getId(), account.getUsername(), account.getRoles(),
                account.isDeletable(), account.isDisabled());
        userAccount.setPassword(account.getPassword());
        userAccount.setJcePassword(account.getJcePassword());
        userAccount.setNumberOfFailedPasswordAttempts(account.getNumberOfFailedPasswordAttempts());
        userAccount.setTimeSinceFirstFailedPasswordAttempt(account.getTimeSinceFirstFailedPasswordAttempt());
        return userAccount;
    }

    /**
     * Any model constant other than NONE, ADS and RFC2307, null included, becomes FREEIPA.
     */
    public static PersistedRbacConfig.LdapSchemaType adaptPersistedLdapSchemaType(
            RbacExternalConfig.LdapSchemaType type) {
        if (RbacExternalConfig.LdapSchemaType.NONE == type) {
            return PersistedRbacConfig.LdapSchemaType.NONE;
        } else if (RbacExternalConfig.LdapSchemaType.ADS == type) {
            return PersistedRbacConfig.LdapSchemaType.ADS;
        } else if (RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return PersistedRbacConfig.LdapSchemaType.RFC2307;
        } else {
            return PersistedRbacConfig.LdapSchemaType.FREEIPA;
        }
    }

    /**
     * Covers all four persisted constants. FREEIPA and null both reach the final branch and yield
     * FREEIPA.
     */
    public static RbacExternalConfig.LdapSchemaType adaptLdapSchemaType(
            PersistedRbacConfig.LdapSchemaType type) {
        if (PersistedRbacConfig.LdapSchemaType.NONE == type) {
            return RbacExternalConfig.LdapSchemaType.NONE;
        } else if (PersistedRbacConfig.LdapSchemaType.ADS == type) {
            return RbacExternalConfig.LdapSchemaType.ADS;
        } else if (PersistedRbacConfig.LdapSchemaType.RFC2307 == type) {
            return RbacExternalConfig.LdapSchemaType.RFC2307;
        } else {
            return RbacExternalConfig.LdapSchemaType.FREEIPA;
        }
    }

    /**
     * NONE and DISABLED are distinct constants and map separately. Anything unmatched, null
     * included, falls through to REQUIRED.
     */
    public static PersistedRbacConfig.LdapTls adaptPersistedLdapTls(RbacExternalConfig.LdapTls type) {
        if (RbacExternalConfig.LdapTls.NONE == type) {
            return PersistedRbacConfig.LdapTls.NONE;
        } else if (RbacExternalConfig.LdapTls.DISABLED == type) {
            return PersistedRbacConfig.LdapTls.DISABLED;
        } else if (RbacExternalConfig.LdapTls.PREFERRED == type) {
            return PersistedRbacConfig.LdapTls.PREFERRED;
        } else {
            return PersistedRbacConfig.LdapTls.REQUIRED;
        }
    }

    /**
     * Covers all four persisted constants. REQUIRED and null both reach the final branch and yield
     * REQUIRED.
     */
    public static RbacExternalConfig.LdapTls adaptLdapTls(PersistedRbacConfig.LdapTls type) {
        if (PersistedRbacConfig.LdapTls.NONE == type) {
            return RbacExternalConfig.LdapTls.NONE;
        } else if (PersistedRbacConfig.LdapTls.DISABLED == type) {
            return RbacExternalConfig.LdapTls.DISABLED;
        } else if (PersistedRbacConfig.LdapTls.PREFERRED == type) {
            return RbacExternalConfig.LdapTls.PREFERRED;
        } else {
            return RbacExternalConfig.LdapTls.REQUIRED;
        }
    }
}
