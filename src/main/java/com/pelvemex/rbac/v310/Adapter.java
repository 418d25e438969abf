/*
 * Maps the RBAC model's external auth configuration and test results onto the generated IPC types
 * and the v310 REST beans. adaptToConfig is the entry point for configuration: it chooses ADS or
 * LDAP by the model's type, delegates to adaptToAdsConfig or adaptToLdapConfig, and copies the
 * shared credential and discovery fields. The enum adapters map ADS to ADS and every other value,
 * null included, to a fallback (RFC2307 or LDAP). The list adapters build new REST beans
 * one-for-one from each result's name, outcome and detail.
 */
package com.pelvemex.rbac.v310;

import com.pelvemex.ipc.generated.AdsConfig;
import com.pelvemex.ipc.generated.AuthConfig;
import com.pelvemex.ipc.generated.AuthConfigType;
import com.pelvemex.ipc.generated.Config;
import com.pelvemex.ipc.generated.LdapConfig;
import com.pelvemex.ipc.generated.LdapSchemaType;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.RbacTestResult;
import com.pelvemex.rbac.model.SmbTestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods to convert RBAC and auth related models to the platform and REST types.
 */
public class Adapter {

    /**
     * smConfig must be non-null; its type picks exactly one sub-config, so the other is never set
     * on the AuthConfig here. Example: type ADS copies getAdsConfig() only, and getLdapConfig() is
     * ignored even if present.
     */
    public static Config adaptToConfig (final RbacExternalConfig smConfig) {
        final Config config = new Config();
        final AuthConfig authConfig = new AuthConfig();
        if (RbacExternalConfig.AuthConfigType.ADS == smConfig.getType()) {
            authConfig.setAds(adaptToAdsConfig(smConfig.getAdsConfig()));
        } else {
            authConfig.setLdap(adaptToLdapConfig(smConfig.getLdapConfig()));
        }
        config.setConfig(authConfig);
        config.setAttemptDiscovery(smConfig.isAttemptDiscovery());
        config.setDnsDomain(smConfig.getDnsDomain());
        config.setPassword(smConfig.getPassword());
        // Uses the same ADS test as the branch above, so the sub-config that is set and the
        // reported type always agree.
        config.setType(adaptToAuthConfigType(smConfig.getType()));
        config.setUsername(smConfig.getUsername());

        return config;
    }

    public static AdsConfig adaptToAdsConfig (final com.pelvemex.rbac.model.AdsConfig config) {
        AdsConfig result = null;
        // A null model config yields null, which adaptToConfig hands to the AuthConfig setter
        // unchanged.
        if (null != config) {
            result = new AdsConfig();
            result.setRealm(config.getRealm());
            result.setServers(config.getServers());
            result.setShortDomain(config.getShortDomain());
        }
        return result;
    }

    public static LdapConfig adaptToLdapConfig (final com.pelvemex.rbac.model.LdapConfig config) {
        LdapConfig result = null;
        if (null != config) {
            result = new LdapConfig();
            result.setBaseDn(config.getBaseDn());
            result.setUri(config.getUri());
            // TLS mapping is delegated to the Adapter in the parent rbac package.
            result.setUseTls(com.pelvemex.rbac.Adapter.adaptToLdapTlsStrategies(config.getUseTls()));
            result.setSchemaType(adaptToLdapSchemaType(config.getSchemaType()));
        }
        return result;
    }

    public static LdapSchemaType adaptToLdapSchemaType (final RbacExternalConfig.LdapSchemaType type) {
        // Any type other than ADS, including null, maps to RFC2307.
        if  (RbacExternalConfig.LdapSchemaType.ADS == type) {
            return LdapSchemaType.ADS;
        } else {
            return LdapSchemaType.RFC2307;
        }
    }

    public static AuthConfigType adaptToAuthConfigType (RbacExternalConfig.AuthConfigType type) {
        // Any type other than ADS, including null, maps to LDAP, matching the else branch in
        // adaptToConfig.
        if (RbacExternalConfig.AuthConfigType.ADS == type) {
            return AuthConfigType.ADS;
        } else {
            return AuthConfigType.LDAP;
        }
    }

    public static List<com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult> adaptToRbacTestResult (final List<RbacTestResult> results) {
        // Null input gives null rather than an empty list; an empty input gives an empty list.
        if (null == results) {
            return null;
        }
        List<com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult> result = new ArrayList<>();
        // Order is kept and each element must be non-null, since its getters are called directly.
        for (RbacTestResult r : results) {
            com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult rbacResult = new com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult(r.getTestName(), r.isTestResult(), r.getTestResultDetail());
            result.add(rbacResult);
        }
        return result;
    }

    public static List<com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult> adaptToSmbTestResult (final List<SmbTestResult> results) {
        // Same null and empty handling as adaptToRbacTestResult.
        if (null == results) {
            return null;
        }
        List<com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult> result = new ArrayList<>();
        for (SmbTestResult r : results) {
            com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult rbacResult = new com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult(r.getTestName(), r.isTestResult(), r.getTestResultDetail());
            result.add(rbacResult);
        }
        return result;
    }
}
