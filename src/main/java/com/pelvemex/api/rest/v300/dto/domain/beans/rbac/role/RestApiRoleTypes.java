/*
 * Lists the role types of the v300 API as a JAXB enum and turns comma-separated text of role names
 * into a set of them.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;

import org.apache.commons.lang.StringUtils;

@XmlEnum
public enum RestApiRoleTypes
{
    READ_ONLY,
    SYSTEM_ADMIN,
    ADMIN,
    PELVEMEX_INTERNAL;

    /**
     * Parses a comma-separated list of role names; unknown names are ignored.
     */
    public static Set<RestApiRoleTypes> parseRoleType(String roleTypeList)
    {
        // Uses a set, so a name given twice appears only once.
        Set<RestApiRoleTypes> result = new HashSet<>();
        // Null, empty or blank input returns an empty set.
        if (!StringUtils.isBlank(roleTypeList))
        {
            String[] roleTypeNames = roleTypeList.split(",");
            // Trims each token and matches it case-sensitively against the constant names. For
            // example, " ADMIN, read_only,ADMIN" yields just ADMIN: read_only differs in case, and
            // the repeated ADMIN collapses into one entry.
            for (String r : roleTypeNames)
            {
                if (READ_ONLY.name().equals(r.trim()))
                {
                    result.add(READ_ONLY);
                }
                else if (SYSTEM_ADMIN.name().equals(r.trim()))
                {
                    result.add(SYSTEM_ADMIN);
                }
                else if (ADMIN.name().equals(r.trim()))
                {
                    result.add(ADMIN);
                }
                else if (PELVEMEX_INTERNAL.name().equals(r.trim()))
                {
                    result.add(PELVEMEX_INTERNAL);
                }
            }
        }
        return result;
    }


}
