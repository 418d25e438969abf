/*
 * Maps between the rbac model classes and the generated IPC classes. Generated hypervisor hosts
 * become model hosts, a model external config becomes a generated Config, and model test results
 * become REST result beans. Each enum mapping compares constants in turn and ends in an else
 * branch, so any unmatched value, including null, takes a fixed default. Null input lists and null
 * nested configs come back as null rather than as empty objects.
 */
package com.pelvemex.rbac;

import com.pelvemex.ipc.generated.AdsConfig;
import com.pelvemex.ipc.generated.AuthConfig;
import com.pelvemex.ipc.generated.AuthConfigType;
import com.pelvemex.ipc.generated.Config;
import com.pelvemex.ipc.generated.DisabledConfig;
import com.pelvemex.ipc.generated.HypervisorHost;
import com.pelvemex.ipc.generated.LdapConfig;
import com.pelvemex.ipc.generated.LdapSchemaType;
import com.pelvemex.ipc.generated.LdapTlsStrategies;
import com.pelvemex.ipc.generated.TestConfig;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.RbacTestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to transform between objects used at the domain level and objects exposed at
 * the Pelvemex service layer.
 */
public class Adapter {
    /**
     * Null hosts inside the list are skipped, so the result can be shorter than the input. For
     * example, three hosts with one null give two. A null list gives null.
     */
    public static List<com.pelvemex.rbac.model.HypervisorHost> adaptToHypervisorHosts(final List<HypervisorHost> hosts) {
        if (hosts != null) {
            final List<com.pelvemex.rbac.model.HypervisorHost> ret = new ArrayList<>(hosts.size());
            for (HypervisorHost host : hosts) {
                if (host != null) {
                    ret.add(new com.pelvemex.rbac.model.HypervisorHost(host.hostFqdn, host.hostFlags));
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Fills exactly one branch of AuthConfig, chosen by the model type. A type other than ADS,
     * LDAP or DISABLED, including null, gets an empty TestConfig. adaptToAuthConfigType tests in
     * the same order, so the type set below always agrees with the filled branch. For example,
     * LDAP fills only the ldap branch and sets type LDAP.
     */
    public static Config adaptToConfig(RbacExternalConfig smConfig, String shortHostName) {
        Config config = new Config();
        AuthConfig authConfig = new AuthConfig();
        // When the ADS type arrives with no ADS config, adaptToAdsConfig returns null and that
        // null is passed to setAds.
        if (RbacExternalConfig.AuthConfigType.ADS == smConfig.getType()) {
            authConfig.setAds(adaptToAdsConfig(smConfig.getAdsConfig()));
        } else if (RbacExternalConfig.AuthConfigType.LDAP == smConfig.getType()) {
            authConfig.setLdap(adaptToLdapConfig(smConfig.getLdapConfig()));
        } else if (RbacExternalConfig.AuthConfigType.DISABLED == smConfig.getType()) {
            authConfig.setDisabled(new DisabledConfig());
        } else {
            authConfig.setTest(new TestConfig());
        }

        config.setConfig(authConfig);

        // These fields are copied for every type, including DISABLED and TEST.
        config.setAttemptDiscovery(smConfig.isAttemptDiscovery());
        config.setDnsDomain(smConfig.getDnsDomain());
        config.setPassword(smConfig.getPassword());
        config.setType(adaptToAuthConfigType(smConfig.getType()));
        config.setUsername(smConfig.getUsername());
        config.setShortHostName(shortHostName);

        return config;
    }

    /**
     * Returns null for a null config, which the caller then passes on as the ads branch.
     */
    public static AdsConfig adaptToAdsConfig(com.pelvemex.rbac.model.AdsConfig config) {
        AdsConfig result = null;
        if (config != null) {
            result = new AdsConfig();
            result.setRealm(config.getRealm());
            result.setServers(config.getServers());
            result.setShortDomain(config.getShortDomain());
            result.setOrganizationalUnit(config.getOrganizationalUnit());
            result.setForce(config.isForce());
        }
        return result;
    }

    /**
     * TLS and schema values go through the enum mappings below, so null settings end up as
     * PREFERRED and FREEIPA.
     */
    public static LdapConfig adaptToLdapConfig(com.pelvemex.rbac.model.LdapConfig config) {
        LdapConfig result = null;
        if (config != null) {
            result = new LdapConfig();
            result.setBaseDn(config.getBaseDn());
            result.setUri(config.getUri());
            result.setUseTls(adaptToLdapTlsStrategies(config.getUseTls()));
            result.setSchemaType(adaptToLdapSchemaType(config.getSchemaType()));
        }
        return result;
    }

    /**
     * Any schema that is not NONE, RFC2307 or ADS, including null, maps to FREEIPA.
     */
    public static LdapSchemaType adaptToLdapSchemaType(RbacExternalConfig.LdapSchemaType type) {
        if (RbacExternalConfig.LdapSchemaType.NONE == type) {
            return LdapSchemaType.NONE;
        } else if (RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return LdapSchemaType.RFC2307;
        } else if (RbacExternalConfig.LdapSchemaType.ADS == type) {
            return LdapSchemaType.ADS;
        } else {
            return LdapSchemaType.FREEIPA;
        }
    }

    /**
     * Any TLS setting that is not NONE, DISABLED or REQUIRED, including null, maps to PREFERRED.
     */
    public static LdapTlsStrategies adaptToLdapTlsStrategies(RbacExternalConfig.LdapTls type) {
        if (RbacExternalConfig.LdapTls.NONE == type) {
            return LdapTlsStrategies.NONE;
        } else if (RbacExternalConfig.LdapTls.DISABLED == type) {
            return LdapTlsStrategies.DISABLED;
        } else if (RbacExternalConfig.LdapTls.REQUIRED == type) {
            return LdapTlsStrategies.REQUIRED;
        } else {
            return LdapTlsStrategies.PREFERRED;
        }
    }

    /**
     * Any type that is not ADS, LDAP or DISABLED, including null, maps to TEST, matching the else
     * branch of adaptToConfig.
     */
    public static AuthConfigType adaptToAuthConfigType(RbacExternalConfig.AuthConfigType type) {
        if (RbacExternalConfig.AuthConfigType.ADS == type) {
            return AuthConfigType.ADS;
        } else if (RbacExternalConfig.AuthConfigType.LDAP == type) {
            return AuthConfigType.LDAP;
        } else if (RbacExternalConfig.AuthConfigType.DISABLED == type) {
            return AuthConfigType.DISABLED;
        } else {
            return AuthConfigType.TEST;
        }
    }

    /**
     * Converts each entry in order, so the result has the same size and order as the input. A null
     * list gives null.
     */
    public static List<com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult> adaptToRbacTestResult(List<RbacTestResult> results) {
        if (results == null) {
            return null;
        }
        List<com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult> result = new ArrayList<>();
        for (RbacTestResult r : results) {
            // Passes the test name, pass flag and detail text in that order.
            com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult rbacResult = new com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult(r.getTestName(), r.isTestResult(), r.getTestResultDetail());
            result.add(rbacResult);
        }
        return result;
    }
}
