/*
 * Lists the built-in role types whose names the role classes use as role names. fromString matches
 * case-insensitively, so "admin" gives ADMIN, and it returns null for null or unknown text.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import javax.xml.bind.annotation.XmlEnum;

/**
 * System defined role types.
 */
@XmlEnum
public enum RestApiRoleTypes {
    READ_ONLY,
    SYSTEM_ADMIN,
    ADMIN,
    PELVEMEX_INTERNAL,
    SERVICE_ACCOUNT;
    
    public static RestApiRoleTypes fromString(String value) {
        for (RestApiRoleTypes type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

}
