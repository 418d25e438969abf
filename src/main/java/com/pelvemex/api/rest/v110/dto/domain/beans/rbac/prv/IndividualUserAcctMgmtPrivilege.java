/*
 * Gives a user GET and POST on the user account resource, limited to the reset-password URI, under
 * the IND_USER_ACC_MNG type.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.v110.resource.UserAccountResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestrictedUriAccess;

/**
 * allow a non-admin user to update own password, permit POST to /userAccount/resetPassword
 *
 */

public class IndividualUserAcctMgmtPrivilege extends RestApiPrivilege {

    public IndividualUserAcctMgmtPrivilege() {
        super(RestApiPrivilegeTypes.IND_USER_ACC_MNG.name());
        RestrictedUriAccess indUseAccMngAccess = new RestrictedUriAccess(UserAccountResource.class,
                "GET");
        indUseAccMngAccess.addHttpMethod("POST");
        // Narrows the two methods to this one URI instead of the whole resource.
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        addAllowedaccess(indUseAccMngAccess);

    }

}
