package com.pelvemex.management;

import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;

import java.util.List;

/**
 * Credentials of the appliance's own internal operations: the internal operation user, with no
 * password and no roles of its own.
 */
public class DefaultPelvemexSystemCredentialsProvider implements Credentials {
    @Override
    public String getUsername() {
        return RbacManagerImpl.getInstance().getInternalOpAuditEventUserName();
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getNewPassword() {
        return null;
    }

    @Override
    public List<String> getRoles() {
        return null;
    }

    @Override
    public void setRoles(List<String> roles) {
    }
}
