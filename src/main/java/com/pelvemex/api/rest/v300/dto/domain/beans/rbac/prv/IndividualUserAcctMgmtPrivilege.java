/*
 * Defines a REST privilege that grants the GET and POST methods on three user account resource
 * classes, with each access limited to the same reset-password URI.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.RestApiPrivilegeTypes;
import com.pelvemex.api.rest.v300.resource.UserAccountResource;
import com.pelvemex.api.rest.v300.resource.flex.FlexUserAccountResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestrictedUriAccess;

/**
 * This privilege allows GET and POST on the user account resources, restricted to
 * /userAccount/resetPassword.
 */
public class IndividualUserAcctMgmtPrivilege extends RestApiPrivilege
{
    public IndividualUserAcctMgmtPrivilege()
    {
        // Takes the privilege name from the v110 privilege type enum.
        super(RestApiPrivilegeTypes.IND_USER_ACC_MNG.name());

        // Each access pairs one resource class with its methods and its URI limit. The variable is
        // reused, but each addAllowedaccess call receives a new object.
        RestrictedUriAccess indUseAccMngAccess = new RestrictedUriAccess(UserAccountResource.class, "GET");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        addAllowedaccess(indUseAccMngAccess);

        // Applies the same methods and URI limit to the v110 user account resource class.
        indUseAccMngAccess = new RestrictedUriAccess(com.pelvemex.api.rest.v110.resource.UserAccountResource.class,
                "GET");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        addAllowedaccess(indUseAccMngAccess);

        // Applies the same methods and URI limit to the flex user account resource.
        indUseAccMngAccess = new RestrictedUriAccess(FlexUserAccountResource.class, "GET");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        addAllowedaccess(indUseAccMngAccess);
    }
}
