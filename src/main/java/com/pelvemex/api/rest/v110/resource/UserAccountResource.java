package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.UserAccountBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v110/userAccount")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class UserAccountResource extends Resource {
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID110;
	}

	/**
	 * Reset the password of a given user
	 * @param req the current http servlet request
	 * @param credentials the credentials containing user and password
	 */
	@POST
	@Path("/resetPassword")
	public void resetPassword(@Context HttpServletRequest req, RestApiCredentials credentials) {
		String errorMsg = null;
		// Missing or invalid credentials are rejected with 400 before the session is read.
		if (RestApiCredentials.isValid(credentials)) {
			boolean proceedFurther = false;

			//check if the currently logged in user is admin or the user whose password is to be reset
			HttpSession session = req.getSession();
			try {
				// The session attribute must hold a RestApiAuthorization whose role is a
				// RestApiRole; if either cast fails, the catch below turns it into a 400 with the
				// exception text as detail.
				RestApiAuthorization auth = (RestApiAuthorization) session.getAttribute("pelvemexAuthorization");
				RestApiRole role = (RestApiRole) auth.getRole();
				// Holders of full resource-management privilege for this resource may reset any
				// account; everyone else only their own, matched by exact, case-sensitive user
				// name.
				if (!role.hasFullResMgmtPrivilege(UserAccountResource.class)) {
					if (auth.getUserName().equals(credentials.getUsername()))
						proceedFurther = true;
					else {
						// This exception is not a ClassCastException, so it passes straight
						// through the catch below.
						throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_RESET_PASSWORD,
								credentials.getUsername(), "Attempt to reset password of another user.");
					}
				} else
					proceedFurther = true;
			}
			catch (ClassCastException cce) {
				throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_RESET_PASSWORD,
						credentials.getUsername(), cce.toString());
			}

			// execute if the user is admin or the user whose password is being reset is the same as the logged in user
			if (proceedFurther) {
				UserAccountBroker broker = (UserAccountBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);
				errorMsg = broker.resetPassword(credentials.getUsername(), credentials.getPassword());
				// Any non-null message from the broker means the reset failed; the message itself
				// is not returned to the caller, who only sees INVALID_REST_API_CREDENTIALS.
				if (errorMsg != null) {
					throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
				}
			}
		} else {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
		}
	}
}
