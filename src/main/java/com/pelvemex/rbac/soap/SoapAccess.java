/*
 * Builds, by reflection, a per-role list of SOAP web method accesses and decides whether a
 * requested access matches one. parseSoapAcces scans a class's declared methods for those carrying
 * both WebMethod and Roles. It parses each Roles string into role types and adds one new
 * SoapAccess per method and role to that role's list. An access holds only a non-blank method
 * name, and isEquivalent compares names only when the owning privilege is a SoapPrivilege and the
 * requested access is a SoapAccess.
 */
package com.pelvemex.rbac.soap;

import com.pelvemex.PelvemexWebService;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;
import com.pelvemex.rbac.model.annotation.Roles;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * SoapAccess defines the capability that a privilege, or a role, can perform.
 * Here for SOAP
 */
@XmlRootElement
@Undocumented
public class SoapAccess implements Access {

    /**
     * Set once by the constructor and never blank; it is the only data isEquivalent compares.
     */
    private String localWebMethodName;


    /**
     * Parses the roles annotation of each web method, grouping the methods by role.
     *
     * @param classToScanForRolesAnnotation class to scan, PelvemexWebService if null
     */
    public static Map<RestApiRoleTypes, List<SoapAccess>> parseSoapAcces(Class<?> classToScanForRolesAnnotation) {
        // All four lists are created up front, so the returned map has these keys even when no
        // method is annotated; a role with no methods gets an empty list, not null.
        Map<RestApiRoleTypes, List<SoapAccess>> result = new HashMap<RestApiRoleTypes, List<SoapAccess>>();
        result.put(RestApiRoleTypes.ADMIN, new ArrayList<SoapAccess>());
        result.put(RestApiRoleTypes.SYSTEM_ADMIN, new ArrayList<SoapAccess>());
        result.put(RestApiRoleTypes.READ_ONLY, new ArrayList<SoapAccess>());
        result.put(RestApiRoleTypes.PELVEMEX_INTERNAL, new ArrayList<SoapAccess>());
        if (classToScanForRolesAnnotation == null) {
            classToScanForRolesAnnotation = PelvemexWebService.class;
        }
        // getDeclaredMethods returns the methods the class itself declares, of any visibility, but
        // not inherited ones, so web methods defined only in a superclass are not scanned.
        Method[] twsMethods = classToScanForRolesAnnotation.getDeclaredMethods();
        for (Method m : twsMethods) {
            // Both annotations are required; a web method without Roles is left out of every list.
            if (m.isAnnotationPresent(WebMethod.class) && m.isAnnotationPresent(Roles.class)) {
                Roles roleAnnotation = m.getAnnotation(Roles.class);
                String allowedRoles = roleAnnotation.allowedRoles();
                // Time to parse the RestApiRoleTypes
                Set<RestApiRoleTypes> mRoles = RestApiRoleTypes.parseRoleType(allowedRoles);
                for (RestApiRoleTypes rt : mRoles) {
                    // A new instance is made per role, so a method allowed for ADMIN and READ_ONLY
                    // appears as two separate SoapAccess objects with the same name.
                    SoapAccess sa = new SoapAccess(m.getName());
                    switch(rt) {
                    case ADMIN:
                        result.get(RestApiRoleTypes.ADMIN).add(sa);
                        break;
                    case SYSTEM_ADMIN:
                        result.get(RestApiRoleTypes.SYSTEM_ADMIN).add(sa);
                        break;
                    case READ_ONLY:
                        result.get(RestApiRoleTypes.READ_ONLY).add(sa);
                        break;
                    case PELVEMEX_INTERNAL:
                        result.get(RestApiRoleTypes.PELVEMEX_INTERNAL).add(sa);
                        break;
                        // Role types other than the four map keys are dropped.
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    public SoapAccess(String methodName) {
        // Keeps the name from being blank, e.g. "" or "   " throws; isEquivalent relies on the
        // name being non-null.
        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("Argument web method name is blank, cannot "
                    + "instantiate SoapAccess instance.");
        }
        this.localWebMethodName = methodName;
    }

    /**
     * Two SoapAccess are equivalent if they represent the same web method, i.e. their method names are equal.
     */
    @Override
    public boolean isEquivalent(Privilege owningPrivilege, Access accessRequested) {
        boolean result = false;
        // Any other privilege or access type, or null for either, gives false rather than an
        // exception.
        if ((owningPrivilege != null) && (owningPrivilege instanceof SoapPrivilege) && (accessRequested != null)
                && (accessRequested instanceof SoapAccess)) {
            SoapAccess ar = (SoapAccess) accessRequested;
            // String.equals is exact and case-sensitive, e.g. "getVm" does not match "getVM".
            if (this.localWebMethodName.equals(ar.localWebMethodName)) {
                result = true;
            }
        }
        return result;
    }

    @XmlAttribute
    public String getLocalWebMethodName() {
        return localWebMethodName;
    }

    // Uri is irrelevant in the individual access, since each access represents a web method
    @Override
    @XmlAttribute
    public String getRequestUri() {
        return null;
    }

}
