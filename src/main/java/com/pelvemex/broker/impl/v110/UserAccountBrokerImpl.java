/*
 * Exposes user accounts to the REST layer. Name lookups are answered from FixedUserAccount, and
 * password resets go through the RBAC manager. The string-returning operations report failure with
 * an error message and success with null.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.UserAccountBroker;
import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.rbac.RbacException;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.PelvemexException;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

public class UserAccountBrokerImpl extends BaseManagedEntityBroker<UserAccount> implements UserAccountBroker {

    public UserAccountBrokerImpl() {
    }

    /**
     * A null name returns null without any lookup.
     */
    @Override
    public UserAccount getUserAccount(String userName) {
        UserAccount result = null;
        if (userName != null) {
            result = FixedUserAccount.getFixedUserAccount(userName);
        }
        return result;
    }

    @Override
    public UserAccount createUserAccount(UserAccount uaWithoutUuid) {
        return null;
    }

    /**
     * Returns an error message when the account is missing or not deletable, otherwise null. No
     * deletion call is made here.
     */
    @Override
    public String deleteUserAccount(Uuid userAccountUuid) {
        String result = null;
        UserAccount ua = getUserAccount(userAccountUuid);
        if (ua == null || !ua.getIsDeletable()) {
            result = "Did not find the account or it is not deleteable.";
        }
        return result;
    }

    @Override
    public String updateUserAccount(Uuid acctUuid) {
        final String errMsg = "Unsupported operation";

        return errMsg;
    }

    @Override
    public UserAccount getUserAccount(Uuid userUuid) {
        return null;
    }

    /**
     * Returns null on success, otherwise the error text, which is also logged against the user
     * name. An account the RBAC manager does not know by name is rejected with an RbacException.
     * Invalid-password and PelvemexException failures are turned into "Error: " messages instead
     * of being rethrown.
     */
    @Override
    public String resetPassword(String userName, String newPassword) {
        String errorMsg = null;

        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(newPassword)) {
            errorMsg = "Either user name or password is null or empty string.";
        } else {
            try {
                RbacManagerImpl rbacManager = (RbacManagerImpl) RbacManagerImpl.getInstance();
                com.pelvemex.rbac.model.UserAccount userAccount = rbacManager.getUserAccountByName(userName);

                if (userAccount == null) {
                    throw new RbacException("External user does not allowed to change password.");
                }
                userAccount.setPassword(newPassword);
                rbacManager.resetPassword(userAccount, false, true);
            } catch (UserAccountManagement.InvalidPasswordException exp) {
                errorMsg = "Error: " + exp.toString();
            } catch (PelvemexException exp) {
                errorMsg = "Error: " + exp.toString();
            }
        }

        if (errorMsg != null) {
            ErrorCodes.FAILED_TO_RESET_PASSWORD.log(userName, errorMsg);
        }

        return errorMsg;
    }

    @Override
    public UserAccount getManagedEntity(Uuid meUuid) throws com.pelvemex.api.rest.v110.dto.PelvemexException {

        return null;
    }

    @Override
    public List<UserAccount> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {

        return null;
    }

}
