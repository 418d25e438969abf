/*
 * Builds an IND_USER_ACC_MNG privilege from four URI-restricted grants. Two allow password reset
 * over GET and POST on the user-account resources, and two allow logout over POST on the session
 * resources. Each pair covers a plain resource class and its flex counterpart.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.v310.resource.SessionResource;
import com.pelvemex.api.rest.v310.resource.UserAccountResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexSessionResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexUserAccountResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestrictedUriAccess;

public class IndividualUserAcctMgmtPrivilege extends RestApiPrivilege {
    public IndividualUserAcctMgmtPrivilege() {
        super(RestApiPrivilegeTypes.IND_USER_ACC_MNG.name());
        // GET comes from the constructor and POST is added, and both are limited to the
        // reset-password URI.
        RestrictedUriAccess indUseAccMngAccess = new RestrictedUriAccess(UserAccountResource.class, "GET");
        indUseAccMngAccess.addHttpMethod("POST"); // for password change
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        this.addAllowedaccess(indUseAccMngAccess);
        // needed for reset password in flex UI
        indUseAccMngAccess = new RestrictedUriAccess(FlexUserAccountResource.class, "GET");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/userAccount/resetPassword");
        this.addAllowedaccess(indUseAccMngAccess);

        // No method is added beyond the constructor's POST, so this grant allows only POST on
        // logout.
        indUseAccMngAccess = new RestrictedUriAccess(SessionResource.class, "POST");
        indUseAccMngAccess.addRestrictingUri("/session/logout");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(FlexSessionResource.class, "POST");
        // The flex session resource is matched on its own path form rather than on
        // /session/logout.
        indUseAccMngAccess.addRestrictingUri("/logout/action=logout");
        this.addAllowedaccess(indUseAccMngAccess);
    }
}
