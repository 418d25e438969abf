/*
 * Converts RBAC configuration, directory-entity, test-result and role objects between this
 * module's model classes and the v300/v310 REST DTOs and generated IPC types. Each conversion is a
 * static method, and the whole-config methods adaptToConfig and adaptToDtoConfig delegate to the
 * ADS, LDAP and enum adapters. A field added to a config class therefore has to be handled in both
 * directions. Enum adapters compare against each known constant in turn and send anything else,
 * null included, to a final fallback constant. Role adapters pick a built-in role template by the
 * role's name and merge it with the caller's user role id and external groups.
 */
package com.pelvemex.rbac.model;

import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.AdminRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.ReadOnlyRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.SystemAdminRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.ServiceAccountRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.ipc.generated.AuthEntityTypes;
import com.pelvemex.ipc.generated.TestResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so its static methods share no state.
 */
public class Adapter {

    /**
     * Returns null for a null DTO rather than an empty config, so an absent ADS section stays
     * absent after adaptToConfig.
     */
    public static AdsConfig adaptToAdsConfig(com.pelvemex.api.rest.v300.dto.domain.beans.rbac.AdsConfig config) {
        AdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new AdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
        }
        return adsConfig;
    }

    /**
     * Mirror of adaptToAdsConfig in the model-to-DTO direction: null in gives null out, and the
     * same three fields are set. A field added to one direction should be added to the other.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.rbac.AdsConfig adaptToDtoAdsConfig(AdsConfig config) {
        com.pelvemex.api.rest.v300.dto.domain.beans.rbac.AdsConfig adsConfig = null;
        if (config != null) {
            adsConfig = new com.pelvemex.api.rest.v300.dto.domain.beans.rbac.AdsConfig();
            adsConfig.setRealm(config.getRealm());
            adsConfig.setServers(config.getServers());
            adsConfig.setShortDomain(config.getShortDomain());
        }
        return adsConfig;
    }

    /**
     * Builds the model LDAP config from the DTO, mapping the TLS and schema enums through
     * adaptLdapTls and adaptLdapSchemaType; a null DTO yields null.
     */
    public static LdapConfig adaptToLdapConfig(com.pelvemex.api.rest.v300.dto.domain.beans.rbac.LdapConfig config) {
        LdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new LdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            // A null DTO TLS value reaches the else branch of adaptLdapTls and is stored as
            // REQUIRED, not null.
            ldapConfig.setUseTls(adaptLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptLdapSchemaType(config.getSchemaType()));
        }
        return ldapConfig;
    }

    /**
     * Maps by constant identity, not by name. NONE, ADS and RFC2307 are matched explicitly, and
     * every other value, including null, becomes FREEIPA, so a new DTO constant maps to FREEIPA
     * until a branch is added for it.
     */
    public static RbacExternalConfig.LdapSchemaType adaptLdapSchemaType(com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType type) {
        if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.NONE == type) {
            return RbacExternalConfig.LdapSchemaType.NONE;
        } else if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.ADS == type) {
            return RbacExternalConfig.LdapSchemaType.ADS;
        } else if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return RbacExternalConfig.LdapSchemaType.RFC2307;
        } else {
            return RbacExternalConfig.LdapSchemaType.FREEIPA;
        }
    }

    /**
     * Same pattern as adaptLdapSchemaType: NONE, DISABLED and PREFERRED map one to one, and
     * anything else, null included, becomes REQUIRED.
     */
    public static RbacExternalConfig.LdapTls adaptLdapTls(com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls type) {
        if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.NONE == type) {
            return RbacExternalConfig.LdapTls.NONE;
        } else if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.DISABLED == type) {
            return RbacExternalConfig.LdapTls.DISABLED;
        } else if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.PREFERRED == type) {
            return RbacExternalConfig.LdapTls.PREFERRED;
        } else {
            return RbacExternalConfig.LdapTls.REQUIRED;
        }
    }

    /**
     * Inverse of adaptLdapSchemaType with the same FREEIPA fallback, so a null model schema type
     * is sent to the DTO as FREEIPA.
     */
    public static com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType adaptDtoLdapSchemaType(RbacExternalConfig.LdapSchemaType type) {
        if (RbacExternalConfig.LdapSchemaType.NONE == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.NONE;
        } else if (RbacExternalConfig.LdapSchemaType.ADS == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.ADS;
        } else if (RbacExternalConfig.LdapSchemaType.RFC2307 == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.RFC2307;
        } else {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapSchemaType.FREEIPA;
        }
    }

    /**
     * Inverse of adaptLdapTls; a null model value is sent to the DTO as REQUIRED.
     */
    public static com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls adaptDtoLdapTls(RbacExternalConfig.LdapTls type) {
        if (RbacExternalConfig.LdapTls.NONE == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.NONE;
        } else if (RbacExternalConfig.LdapTls.DISABLED == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.DISABLED;
        } else if (RbacExternalConfig.LdapTls.PREFERRED == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.PREFERRED;
        } else {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.LdapTls.REQUIRED;
        }
    }

    /**
     * Passes the IPC entity's numeric type value, which the AuthEntity constructor turns back into
     * its own enum through findByValue; a null entity gives null.
     */
    public static AuthEntity adaptAuthEntity(com.pelvemex.ipc.generated.AuthEntity entity) {
        if (entity != null) {
            if (entity.type != null) {
                return new AuthEntity(entity.id, entity.name, entity.type.getValue(), entity.attributes);
            } else {
                // With no IPC type the value 3 is passed, which findByValue does not match, so the
                // resulting entity's type field is null.
                return new AuthEntity(entity.id, entity.name, 3, entity.attributes);
            }
        }
        return null;
    }

    /**
     * Looks up the model type's numeric value with the generated AuthEntityTypes.findByValue, so
     * the conversion relies on both enums using the same numbers. The model entity's type must be
     * non-null because getValue is called on it.
     */
    public static com.pelvemex.ipc.generated.AuthEntity adaptAuthEntity(AuthEntity entity) {
        if (entity != null) {
            return new com.pelvemex.ipc.generated.AuthEntity(entity.id, entity.name,
                    AuthEntityTypes.findByValue(entity.type.getValue()), entity.attributes);
        }
        return null;
    }

    /**
     * Mirror of adaptToLdapConfig: null in gives null out, and the enum fields go through
     * adaptDtoLdapTls and adaptDtoLdapSchemaType with their REQUIRED and FREEIPA fallbacks.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.rbac.LdapConfig adaptToDtoLdapConfig(LdapConfig config) {
        com.pelvemex.api.rest.v300.dto.domain.beans.rbac.LdapConfig ldapConfig = null;
        if (config != null) {
            ldapConfig = new com.pelvemex.api.rest.v300.dto.domain.beans.rbac.LdapConfig();
            ldapConfig.setBaseDn(config.getBaseDn());
            ldapConfig.setUri(config.getUri());
            ldapConfig.setUseTls(adaptDtoLdapTls(config.getUseTls()));
            ldapConfig.setSchemaType(adaptDtoLdapSchemaType(config.getSchemaType()));
        }
        return ldapConfig;
    }

    /**
     * ADS and LDAP map directly; every other DTO value, including null, is returned as TEST.
     */
    public static RbacExternalConfig.AuthConfigType adaptToAuthType(com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType type) {
        if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType.ADS == type) {
            return RbacExternalConfig.AuthConfigType.ADS;
        } else if (com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType.LDAP == type) {
            return RbacExternalConfig.AuthConfigType.LDAP;
        } else {
            return RbacExternalConfig.AuthConfigType.TEST;
        }
    }

    /**
     * ADS and LDAP map directly; the model's DISABLED and a null type both come out as TEST in the
     * DTO.
     */
    public static com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType adaptToDtoAuthType(RbacExternalConfig.AuthConfigType type) {
        if (RbacExternalConfig.AuthConfigType.ADS == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType.ADS;
        } else if (RbacExternalConfig.AuthConfigType.LDAP == type) {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType.LDAP;
        } else {
            return com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType.TEST;
        }
    }

    /**
     * Unlike the section adapters, a null DTO yields an empty model config rather than null, so
     * callers always get an object back; the password is carried over from the DTO.
     */
    public static RbacExternalConfig adaptToConfig(com.pelvemex.api.rest.v300.dto.RbacExternalConfig config) {
        if (config == null) {
            return new RbacExternalConfig();
        }
        RbacExternalConfig result = new RbacExternalConfig();
        result.setAdsConfig(adaptToAdsConfig(config.getAdsConfig()));
        result.setLdapConfig(adaptToLdapConfig(config.getLdapConfig()));
        result.setAttemptDiscovery(config.isAttemptDiscovery());
        result.setDnsDomain(config.getDnsDomain());
        result.setPassword(config.getPassword());
        // Type goes through adaptToAuthType, so a missing DTO type is stored as TEST.
        result.setType(adaptToAuthType(config.getType()));
        result.setUsername(config.getUsername());
        return result;
    }

    /**
     * Also never returns null: a null model config becomes an empty DTO.
     */
    public static com.pelvemex.api.rest.v300.dto.RbacExternalConfig adaptToDtoConfig(RbacExternalConfig config) {
        if (config == null) {
            return new com.pelvemex.api.rest.v300.dto.RbacExternalConfig();
        }
        com.pelvemex.api.rest.v300.dto.RbacExternalConfig result = new com.pelvemex.api.rest.v300.dto.RbacExternalConfig();
        result.setAdsConfig(adaptToDtoAdsConfig(config.getAdsConfig()));
        result.setLdapConfig(adaptToDtoLdapConfig(config.getLdapConfig()));
        result.setAttemptDiscovery(config.isAttemptDiscovery());
        result.setDnsDomain(config.getDnsDomain());
        // Don't pass back password to DTO call
        result.setPassword("");
        result.setType(adaptToDtoAuthType(config.getType()));
        result.setUsername(config.getUsername());
        return result;
    }

    /**
     * Maps each generated test result to an RbacTestResult with its name, pass flag and detail,
     * keeping list order. A null list gives null, while an empty list gives an empty list.
     */
    public static List<RbacTestResult> adaptToRbacTestResult(List<TestResult> results) {
        if (results == null) {
            return null;
        }
        List<RbacTestResult> result = new ArrayList<>();
        for (TestResult r : results) {
            RbacTestResult rbacResult = new RbacTestResult(r.getTestName(), r.isTestResult(), r.getTestResultDetail());
            result.add(rbacResult);
        }
        return result;
    }

    /**
     * Same conversion as adaptToRbacTestResult but producing SmbTestResult items.
     */
    public static List<SmbTestResult> adaptToSmbTestResult(List<TestResult> results) {
        if (results == null) {
            return null;
        }
        List<SmbTestResult> result = new ArrayList<>();
        for (TestResult r : results) {
            SmbTestResult rbacResult = new SmbTestResult(r.getTestName(), r.isTestResult(), r.getTestResultDetail());
            result.add(rbacResult);
        }
        return result;
    }

    /**
     * Merges two roles: the id and external groups come from the caller's user role, while
     * privileges, role name and restricted accesses come from the built-in template role.
     */
    private static RestApiRole buildRestApiRole(Role role, UserRole uRole) {
        RestApiRole newRole = new RestApiRole(uRole.getId());
        newRole.setExternalGroups(uRole.getExternalGroups());
        newRole.setPrivileges(role.getPrivileges());
        newRole.setRoleName(role.getRoleName());
        newRole.setRestrictedAccesses(role.getRestrictedAccesses());
        return newRole;
    }

    /**
     * Same merge as buildRestApiRole but producing the v310 generic role type.
     */
    public static GenericRestApiRole buildRestApiRole310(Role role, UserRole uRole) {
        GenericRestApiRole newRole = new GenericRestApiRole(uRole.getId());
        newRole.setExternalGroups(uRole.getExternalGroups());
        newRole.setPrivileges(role.getPrivileges());
        newRole.setRoleName(role.getRoleName());
        newRole.setRestrictedAccesses(role.getRestrictedAccesses());
        return newRole;
    }

    /**
     * Rebuilds an existing REST role as a v310 generic role from its own fields. A blank or null
     * id falls back to the no-argument constructor instead of being passed through.
     */
    private static GenericRestApiRole adaptRestApiRole310(Role role) {
        GenericRestApiRole newRole;
        if (StringUtils.isNotBlank(role.getId())) {
            newRole = new GenericRestApiRole(role.getId());
        } else {
            newRole = new GenericRestApiRole();
        }
        newRole.setExternalGroups(role.getExternalGroups());
        newRole.setPrivileges(role.getPrivileges());
        newRole.setRoleName(role.getRoleName());
        newRole.setRestrictedAccesses(role.getRestrictedAccesses());
        return newRole;
    }

    /**
     * Converts each role with adapterV300Role and drops null results. Roles whose names match no
     * v300 built-in type, including a user role named SERVICE_ACCOUNT, are left out of the
     * returned collection.
     */
    public static Collection<Role> adapt300RoleList(Collection<Role> list) {
        Collection<Role> adapted = new ArrayList<>();
        for (Role r : list) {
            Role role = adapterV300Role(r);
            if (role != null) {
                adapted.add(role);
            }
        }
        return adapted;
    }

    /**
     * Converts each role with adapterV310Role; unlike adapt300RoleList, null results are added as
     * they are, so the output has the same size as the input.
     */
    public static Collection<GenericRestApiRole> adapt310RoleList(Collection<Role> list) {
        Collection<GenericRestApiRole> adapted = new ArrayList<>();
        for (Role r : list) {
            adapted.add(adapterV310Role(r));
        }
        return adapted;
    }

    /**
     * The cast holds for every result of adapterV300Role, which returns a RestApiRole input
     * unchanged, a RestApiRole built by buildRestApiRole, or null.
     */
    public static RestApiRole adapterBaseRestApiRole(Role role) {
        return (RestApiRole)adapterV300Role(role);
    }

    /**
     * Returns a REST role input unchanged; otherwise it matches the role name against the
     * UserRole.Type constant names and merges in the matching v300 built-in template. For example,
     * a user role named READ_ONLY yields a RestApiRole with that user's id and groups and the
     * ReadOnlyRole privileges. Unknown names and null give null.
     */
    public static Role adapterV300Role(Role role) {
        if (role == null) {
            return null;
        }
        if (role instanceof RestApiRole) {
            return role;
        }
        // A matched role is cast to UserRole, so a non-REST role carrying one of these names must
        // be a UserRole.
        if (UserRole.Type.ADMIN.name().equals(role.getRoleName())) {
            return buildRestApiRole(AdminRole.getInstance(), (UserRole)role);
        } else if (UserRole.Type.SYSTEM_ADMIN.name().equals(role.getRoleName())) {
            return buildRestApiRole(SystemAdminRole.getInstance(), (UserRole)role);
        } else if (UserRole.Type.READ_ONLY.name().equals(role.getRoleName())) {
            return buildRestApiRole(ReadOnlyRole.getInstance(), (UserRole)role);
        } else if (UserRole.Type.PELVEMEX_INTERNAL.name().equals(role.getRoleName())) {
            return buildRestApiRole(PelvemexInternalRole.getInstance(), (UserRole)role);
        } else {
            return null;
        }
    }

    /**
     * Works like adapterV300Role with three differences: REST roles are rebuilt as generic roles
     * instead of returned unchanged, the templates come from the v310 role classes, and
     * SERVICE_ACCOUNT is also recognised. Other names and null give null.
     */
    public static GenericRestApiRole adapterV310Role(Role role) {
        if (role == null) {
            return null;
        }
        if (role instanceof RestApiRole) {
            return adaptRestApiRole310(role);
        }
        if (UserRole.Type.ADMIN.name().equals(role.getRoleName())) {
            return buildRestApiRole310(com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.AdminRole.getInstance(),
                    (UserRole)role);
        } else if (UserRole.Type.SYSTEM_ADMIN.name().equals(role.getRoleName())) {
            return buildRestApiRole310(com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.SystemAdminRole.getInstance(),
                    (UserRole)role);
        } else if (UserRole.Type.READ_ONLY.name().equals(role.getRoleName())) {
            return buildRestApiRole310(com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.ReadOnlyRole.getInstance(),
                    (UserRole)role);
        } else if (UserRole.Type.PELVEMEX_INTERNAL.name().equals(role.getRoleName())) {
            return buildRestApiRole310(com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.PelvemexInternalRole.getInstance(),
                    (UserRole)role);
        } else if (UserRole.Type.SERVICE_ACCOUNT.name().equals(role.getRoleName())) {
            return buildRestApiRole310(ServiceAccountRole.getInstance(), (UserRole)role);
        } else {
            return null;
        }
    }
}
