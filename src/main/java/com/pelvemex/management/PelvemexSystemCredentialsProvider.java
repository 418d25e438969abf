package com.pelvemex.management;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.rbac.impl.RbacManagerImpl;

/**
 * Provides the user name from the current API session context, or the internal
 * operation user name when there is no session context.
 */
public class PelvemexSystemCredentialsProvider extends DefaultPelvemexSystemCredentialsProvider {
    @Override
    public String getUsername() {
        // Without an API session context, the internal operation audit user name is reported
        // instead.
        return ApiSessionContext.getApiSessionContext() == null ?
        		RbacManagerImpl.getInstance().getInternalOpAuditEventUserName() : ApiSessionContext.getApiSessionContext().getApiSessionUser();
    }
}
