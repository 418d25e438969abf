/*
 * Converts RBAC settings both ways between the v310 REST DTO beans and the application's model:
 * LDAP and ADS server settings, the authentication type, the enclosing external configuration and
 * the SMB host setting. The config-level converters call the ADS and LDAP converters, which in
 * turn call the enum mappers for TLS and schema type. The nested ADS and LDAP converters return
 * null for null input, while the config and SMB converters return a fresh empty object instead.
 * Every method is static and keeps no state.
 */
package com.pelvemex.rbac.model.v310;

import com.pelvemex.api.rest.v310.dto.SmbConfig;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.rbac.model.AdsConfig;
import com.pelvemex.rbac.model.LdapConfig;
import com.pelvemex.rbac.model.RbacExternalConfig;

/**
 * A collection of conversion routines as a helper for conversion between product and DTO beans.
 */

public class Adapter {

    // Convert API LDAPConfig object to a system object for use within the Pelvemex application.
    //
    static public LdapConfig adaptToLdapConfig(final com.pelvemex.api.rest.v310.dto.domain.beans.rbac.LdapConfig config) {
        // Stays null when config is null, so a missing LDAP section in the request becomes a null
        // LDAP section in the model.
        LdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new LdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            // The DTO and model enums are separate types, so TLS and schema are mapped constant by
            // constant through the helpers below.
            ldapConfig.setUseTls(adaptLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptLdapSchemaType(config.getSchemaType()));
        }

        return ldapConfig;
    }

    static public RbacExternalConfig.LdapSchemaType adaptLdapSchemaType(
            final com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType type) {
        // Compared with ==, so a null type falls through every branch; null and any constant not
        // tested here both map to FREEIPA.
        if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.NONE == type) {
            return RbacExternalConfig.LdapSchemaType.NONE;
        } else if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.ADS == type) {
            return RbacExternalConfig.LdapSchemaType.ADS;
        } else if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return RbacExternalConfig.LdapSchemaType.RFC2307;
        } else {
            return RbacExternalConfig.LdapSchemaType.FREEIPA;
        }
    }

    static public RbacExternalConfig.LdapTls adaptLdapTls(
            final com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls type) {
        // Same pattern as the schema mapping: null or any untested constant becomes REQUIRED, so a
        // request that omits useTls ends up REQUIRED.
        if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.NONE == type) {
            return RbacExternalConfig.LdapTls.NONE;
        } else if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.DISABLED == type) {
            return RbacExternalConfig.LdapTls.DISABLED;
        } else if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.PREFERRED == type) {
            return RbacExternalConfig.LdapTls.PREFERRED;
        } else {
            return RbacExternalConfig.LdapTls.REQUIRED;
        }
    }

    static public com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType adaptDtoLdapSchemaType(
            final RbacExternalConfig.LdapSchemaType type) {
        // Reverse of adaptLdapSchemaType with the same fallback; a null model type also becomes
        // FREEIPA, so null does not survive a round trip.
        if (RbacExternalConfig.LdapSchemaType.NONE == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.NONE;
        } else if (RbacExternalConfig.LdapSchemaType.ADS == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.ADS;
        } else if (RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.RFC2307;
        } else {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapSchemaType.FREEIPA;
        }
    }

    static public com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls adaptDtoLdapTls(
            final RbacExternalConfig.LdapTls type) {
        // Reverse of adaptLdapTls; null or any untested constant becomes REQUIRED.
        if (RbacExternalConfig.LdapTls.NONE == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.NONE;
        } else if (RbacExternalConfig.LdapTls.DISABLED == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.DISABLED;
        } else if (RbacExternalConfig.LdapTls.PREFERRED == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.PREFERRED;
        } else {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.LdapTls.REQUIRED;
        }
    }

    static public com.pelvemex.api.rest.v310.dto.domain.beans.rbac.LdapConfig adaptToDtoLdapConfig(
            final LdapConfig config) {

        // Null input gives a null DTO section, matching adaptToLdapConfig.
        com.pelvemex.api.rest.v310.dto.domain.beans.rbac.LdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new com.pelvemex.api.rest.v310.dto.domain.beans.rbac.LdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            ldapConfig.setUseTls(adaptDtoLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptDtoLdapSchemaType(config.getSchemaType()));
        }

        return ldapConfig;
    }

    // Convert API ADSConfig object to a system object for use within the Pelvemex application.
    //
    static public AdsConfig adaptToAdsConfig(final com.pelvemex.api.rest.v310.dto.domain.beans.rbac.AdsConfig config) {
        // Stays null when the request has no ADS section.
        AdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new AdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
            adsConfig.setOrganizationalUnit(config.getOrganizationalUnit());
            // A null force flag in the request is read as false.
            adsConfig.setForce((config.getForce()!=null) ? config.getForce() : false );
        }
        return adsConfig;
    }

    static public com.pelvemex.api.rest.v310.dto.domain.beans.rbac.AdsConfig adaptToDtoAdsConfig(
            final AdsConfig config) {
        com.pelvemex.api.rest.v310.dto.domain.beans.rbac.AdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new com.pelvemex.api.rest.v310.dto.domain.beans.rbac.AdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
            adsConfig.setOrganizationalUnit(config.getOrganizationalUnit());
            adsConfig.setForce(config.isForce());
        }
        return adsConfig;
    }

    // Convert API "AuthConfigType" to a system object for use within the Pelvemex application.
    //
    static public RbacExternalConfig.AuthConfigType adaptToAuthType(
            final com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType type) {
        // Null, or any type other than ADS and LDAP, maps to TEST.
        if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType.ADS == type) {
            return RbacExternalConfig.AuthConfigType.ADS;
        } else if (com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType.LDAP == type) {
            return RbacExternalConfig.AuthConfigType.LDAP;
        }
        return RbacExternalConfig.AuthConfigType.TEST;
    }

    static public com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType adaptToDtoAuthType(
            final RbacExternalConfig.AuthConfigType type) {
        // Mirrors adaptToAuthType: null or any other type becomes TEST.
        if (RbacExternalConfig.AuthConfigType.ADS == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType.ADS;
        } else if (RbacExternalConfig.AuthConfigType.LDAP == type) {
            return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType.LDAP;
        }
        return com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType.TEST;
    }

    // Convert API "RBACExternalConfig" object to a system object for use within the Pelvemex application.
    //
    static public RbacExternalConfig adaptToConfig(final com.pelvemex.api.rest.v310.dto.RbacExternalConfig config) {
        // A null request still yields a config object rather than null; its fields keep whatever
        // the RbacExternalConfig constructor sets.
        if (config == null) {
            return new RbacExternalConfig();
        }
        final RbacExternalConfig result = new RbacExternalConfig();
        // ADS and LDAP sections are converted independently; either may come back null while the
        // other fields are still filled.
        result.setAdsConfig(adaptToAdsConfig(config.getAdsConfig()));
        result.setLdapConfig(adaptToLdapConfig(config.getLdapConfig()));
        result.setAttemptDiscovery(config.isAttemptDiscovery());
        result.setDnsDomain(config.getDnsDomain());
        // The request password is taken into the model as given.
        result.setPassword(config.getPassword());
        result.setType(adaptToAuthType(config.getType()));
        result.setUsername(config.getUsername());
        return result;
    }

    // Convert system "RBACExternalConfig" object to a API DTO configuration object for display to rest of the world.
    //
    static public com.pelvemex.api.rest.v310.dto.RbacExternalConfig adaptToDtoConfig(final RbacExternalConfig config) {
        if (config == null) {
            return new com.pelvemex.api.rest.v310.dto.RbacExternalConfig();
        }
        final com.pelvemex.api.rest.v310.dto.RbacExternalConfig result =
                new com.pelvemex.api.rest.v310.dto.RbacExternalConfig();
        result.setAdsConfig(adaptToDtoAdsConfig(config.getAdsConfig()));
        result.setLdapConfig(adaptToDtoLdapConfig(config.getLdapConfig()));
        result.setAttemptDiscovery(config.isAttemptDiscovery());
        result.setDnsDomain(config.getDnsDomain());
        // The stored password is never copied out: the DTO always carries an empty string,
        // whatever the model holds.
        result.setPassword("");
        result.setType(adaptToDtoAuthType(config.getType()));
        result.setUsername(config.getUsername());
        return result;
    }

    // Convert API "SmbConfig" object to a system object for use within the Pelvemex application.
    //
    static public SmbSetting adaptToSmbConfig(final SmbConfig config) {
        // A null request gives an empty SmbSetting rather than null.
        if (config == null) {
            return new SmbSetting();
        }
        SmbSetting result = new SmbSetting();
        // Only the host name is carried over.
        result.setSmbHostName(config.getSmbHostName());
        return result;
    }

    // Convert system "SmbSetting" object to a API DTO configuration object for display to rest of the world.
    //
    static public SmbConfig adaptToDtoSmbConfig(final SmbSetting config) {
        // A null setting gives an empty SmbConfig; otherwise only the host name is copied.
        if (config == null) {
            return new SmbConfig();
        }
        SmbConfig result = new SmbConfig();
        result.setSmbHostName(config.getSmbHostName());
        return result;
    }

}
