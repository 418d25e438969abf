/*
 * Defines the READ_ONLY role, built on RestApiRole rather than SystemAdminRole, so its one
 * privilege is the shared ReadOnlyPrivilege; getInstance creates it lazily under double-checked
 * locking.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.ReadOnlyPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;

import java.util.Collections;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class ReadOnlyRole extends RestApiRole {

    private static volatile ReadOnlyRole singletonInstance;

    public static ReadOnlyRole getInstance() {
        if (singletonInstance == null) {
            synchronized (ReadOnlyRole.class) {
                if (singletonInstance == null) {
                    singletonInstance = new ReadOnlyRole();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the role from outside, and no outside
     * class can extend it.
     */
    private ReadOnlyRole() {
        super(RestApiRoleTypes.READ_ONLY.name(), Collections.singletonList(ReadOnlyPrivilege.getInstance()));
    }
}
