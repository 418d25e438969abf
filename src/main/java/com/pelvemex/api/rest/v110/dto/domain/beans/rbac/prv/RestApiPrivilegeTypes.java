package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Constants are passed by name() as privilege type strings, so renaming a constant changes its
 * string.
 */
@XmlType
@XmlEnum
@Undocumented
public enum RestApiPrivilegeTypes {

    // All Read Only APIs GET
    READ_RESOURCE,
    // Customer Administrator
    USER_ACC_MNG,
    // Full Resource Management for given resource
    MANAGE_RESOURCE,
    // Access to Unpublished APIs
    UNPUBLISHED_APIS,

    /**
     * Used by IndividualUserAcctMgmtPrivilege for a user's own account.
     */
    IND_USER_ACC_MNG
}
