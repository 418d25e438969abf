/*
 * Supplies the acting username from the current REST API session context, or the internal
 * operation user name when no session context exists.
 */
package com.pelvemex.management.v310;

import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.rbac.impl.RbacManagerImpl;

public class PelvemexSystemCredentialsProvider extends DefaultPelvemexSystemCredentialsProvider {
	@Override
	public String getUsername() {
		return ApiSessionContext.getApiSessionContext() == null
			? RbacManagerImpl.getInstance().getInternalOpAuditEventUserName()
			: ApiSessionContext.getApiSessionContext().getApiSessionUser();
	}
}
