package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The privileges pass these names through name() as their type strings, so renaming a constant
 * changes the type string.
 */
@XmlType
@XmlEnum
@Undocumented
public enum RestApiPrivilegeTypes {
    /**
     * GET access.
     */
    READ_RESOURCE,

    USER_ACC_MNG,

    /**
     * Full CRUD access.
     */
    MANAGE_RESOURCE,

    /**
     * Password reset and logout access.
     */
    IND_USER_ACC_MNG,

    /**
     * Access to unpublished APIs.
     */
    UNPUBLISHED_APIS;
}
