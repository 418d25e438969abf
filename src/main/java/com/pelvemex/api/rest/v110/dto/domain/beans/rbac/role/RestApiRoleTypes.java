package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Role constructors pass name() as the role name, so renaming a constant changes both that name
 * and the serialized enum value.
 */
@XmlEnum
public enum RestApiRoleTypes {
    // READ-ONLY user
    READ_ONLY,

    SYSTEM_ADMIN,
    ADMIN,

    // Pelvemex internal use only
    // A Pelvemex internal user role is a SystemAdmin privilege plus unpublished API access privilege.
    // Such a role can see/access both published and unpublished API though privileged.
    PELVEMEX_INTERNAL,
}
