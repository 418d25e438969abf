/*
 * Serves the REST user-account operations by delegating to the RBAC manager singleton. Reads
 * convert each model account into a DTO with adaptDtoUserAccount, and creation converts the
 * incoming DTO into a model with adaptModelUserAccount, passing the password separately. Updates
 * go property by property through reflection: each named value is copied from the incoming DTO
 * onto a UserAccountPropertiesImpl wrapper, whose overridden setters change and persist the
 * wrapped model account and record any failure for the caller to collect. Account creation and
 * password reset both read the session's full API version to decide which password validation
 * runs.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.UserAccountBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.rbac.RbacException;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.sm.common.management.Sha512Crypt;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

public class UserAccountBrokerImpl implements UserAccountBroker {
    protected static Logger logger = Logger.getLogger("api");

    /**
     * DTO subclass whose overridden setters change the wrapped model account and store it at once
     * through updateUserAccount. Each successful update replaces account with the returned object,
     * so later setters build on the stored state. Failures are not thrown; they are parked in
     * lastOperationException.
     */
    private class UserAccountPropertiesImpl extends com.pelvemex.api.rest.v310.dto.UserAccount
    {
        /**
         * Holds the failure of the most recent failing setter and is cleared only by
         * getLastOperationException.
         */
        private Exception lastOperationException;
        /**
         * Model account being edited, reassigned after each successful update.
         */
        private com.pelvemex.rbac.model.UserAccount account;

        public UserAccountPropertiesImpl(com.pelvemex.rbac.model.UserAccount account) {
            this.account = account;
        }

        @Override
        public void setRoleNames (List<String> rolenames){
            // The change is applied locally before persisting, so if the update throws, this copy
            // keeps the new role names while account is not reassigned.
            account.setRoleNames(rolenames);
            try
            {
                account = RbacManagerImpl.getInstance().updateUserAccount(account);
            }
            catch(Exception ex)
            {
                // Only the exception text survives here, and updateUserAccount checks for this
                // after every property.
                lastOperationException = new PelvemexException("Failed to set the role, reason: " + ex.toString());
            }
        }

        @Override
        public void setIsDisabled(boolean isDisabled)
        {
            // Same pattern as setRoleNames: the local change is made first, then persisted, and
            // any failure is recorded rather than thrown.
            account.setIsDisabled(isDisabled);
            try
            {
                account = RbacManagerImpl.getInstance().updateUserAccount(account);
            }
            catch(Exception ex)
            {
                lastOperationException = new PelvemexException("Failed disable the account, reason: " + ex.toString());
            }
        }

        @Override
        public void setIsDeletable(boolean isDeletable)
        {
            // Same pattern as the other setters, applied to the deletable flag.
            account.setIsDeletable(isDeletable);
            try
            {
                account = RbacManagerImpl.getInstance().updateUserAccount(account);
            }
            catch(Exception ex)
            {

                lastOperationException = new PelvemexException("Failed set deletable to the account, reason: " + ex.toString());
            }
        }

        /**
         * Returns the exception of the last setter operation, if any, and clears it.
         */

        private Exception getLastOperationException()
        {
            // Reading and clearing together makes sure a failure is reported for only the property
            // that caused it, not again for a later one.
            Exception t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }


    @Override
    public Collection<com.pelvemex.api.rest.v310.dto.UserAccount> getUserAccounts() {
        Collection<com.pelvemex.api.rest.v310.dto.UserAccount> result = new ArrayList<com.pelvemex.api.rest.v310.dto.UserAccount>();
        // Builds one DTO per model account, in the order the RBAC manager returns them.
        for (com.pelvemex.rbac.model.UserAccount account : RbacManagerImpl.getInstance().getUserAccounts()) {
            result.add(adaptDtoUserAccount(account));
        }
        return result;
    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount getUserAccount(String userName) {
        // A missing name yields null rather than an exception.
        com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountByName(userName);
        if (account != null) {
            return adaptDtoUserAccount(account);
        } else {
            return null;
        }
    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount getExternalUserAccount(String userName) {
        // Same as getUserAccount by name, but looks the name up among external accounts.
        com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getExternalUserAccountByName(userName);
        if (account != null) {
            return adaptDtoUserAccount(account);
        } else {
            return null;
        }
    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount createUserAccount(com.pelvemex.api.rest.v310.dto.UserAccount uaWithoutUuid) throws PelvemexException, IOException {
        // The model carries no password; it is read from the DTO separately and handed to
        // createUserAccount on its own.
        com.pelvemex.rbac.model.UserAccount modelAccount = adaptModelUserAccount(uaWithoutUuid);
        try {
            RbacManagerImpl.getInstance().validateUser(modelAccount);
            String password = uaWithoutUuid.getPassword();

            String apiVersion;
            // The session is found through the current API session id, and its full API version
            // selects the validation path.
            PelvemexSession s = HttpSessionManagement.getInstance().getSessionCacheInstance().getPelvemexSession(
                    ApiSessionContext.getApiSessionContext().getApiSessionId());
            apiVersion = s.getFullApiVersion();

            // Only when this version check passes does the policy and reuse validation run before
            // creation; otherwise no password check is made here.
            if (Util.checkApiGenerationVersion(apiVersion, "v310.11")) {
                // Checking new password info: password policy and password reuse policy
                RbacManagerImpl.getInstance().validatePassword(modelAccount, password);
            }

            // Password is an inline field of UserAccount
            com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().createUserAccount( modelAccount, password);
            // A null result from the RBAC manager is passed on as null.
            if (resAccount == null) {
                return null;
            } else {
                return adaptDtoUserAccount(resAccount);
            }
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }

    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount deleteUserAccount(Uuid userAccountUuid) throws PelvemexException, ResourceNotFoundException {
        com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountById(userAccountUuid.getUuid());
        try {
            if (account == null) {
                // Reports the DTO class simple name and the requested uuid.
                throw new ResourceNotFoundException(com.pelvemex.api.rest.v310.dto.UserAccount.class.getSimpleName(), userAccountUuid.getUuid());
            }
            com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().deleteUserAccount(account);
            if (resAccount == null) {
                return null;
            } else {
                return adaptDtoUserAccount(resAccount);
            }
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }
    }

    @Override
    public void updateUserAccount(com.pelvemex.api.rest.v310.dto.UserAccount account, Set<String> propertiesToBeUpdated)
            throws PelvemexException, ResourceNotFoundException
    {

        // A null DTO is rejected before any lookup.
        if (account == null) {
            throw new IllegalArgumentException("Invalid user");
        }

        com.pelvemex.rbac.model.UserAccount userAccount = RbacManagerImpl.getInstance().getUserAccountById(account.getId());

        if (userAccount == null) {
            throw new ResourceNotFoundException(com.pelvemex.api.rest.v310.dto.UserAccount.class.getSimpleName(), account.getId());
        }

        // A null or empty property set is rejected with IllegalArgumentException at the else
        // branch.
        if(propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty())
        {
            UserAccountPropertiesImpl applianceImpl = new UserAccountPropertiesImpl(userAccount);

            ReflectUtils ru = ReflectUtils.getInstance();

            // Each property is checked against the setters of the wrapper; a property that fails
            // the check stops the update with a PelvemexException.
            BrokerImplInfo implInfo = new BrokerImplInfo(applianceImpl);
            ArrayList<String> nameAndValues = new ArrayList<String>();

            // Properties are applied in the set's iteration order, and each one is persisted as it
            // goes. For example, with {"isDisabled", "name"}, if isDisabled comes first and name
            // is then rejected, the disabled flag stays stored.
            for(String aProperty: propertiesToBeUpdated)
            {
                if(! (implInfo.isSetterImplemented(aProperty)))
                {
                    throw new PelvemexException("Update of property " + aProperty + " is not supported.");
                }
                else
                {
                    // Reads the value from the incoming DTO and writes it onto the wrapper, where
                    // the overridden setters carry out the change.
                    ru.setFieldValue(applianceImpl, aProperty, ru.getFieldValue(account, aProperty));
                    nameAndValues.add(aProperty + ":" + ru.getFieldValue(account, aProperty));
                    // The failure is checked after each property, so the first failure ends the
                    // loop.
                    Exception te = applianceImpl.getLastOperationException();
                    if(te != null)
                    {
                        throw new PelvemexException(te);
                    }
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid properties");
        }
    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount getUserAccount(Uuid userUuid) {
        com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().getUserAccountById(userUuid.toString());
        if (resAccount != null) {
            return adaptDtoUserAccount(resAccount);
        } else {
            return null;
        }
    }

    @Override
    public com.pelvemex.api.rest.v310.dto.UserAccount resetPassword(RestApiCredentials lc) throws PelvemexException {
        logger.debug("CONFIGURATION resetPassword: START");
        String userName = null;
        if (lc != null) {
            logger.debug("CONFIGURATION resetPassword: credentials:" + lc.getUsername());
            userName = lc.getUsername();
        } else {
            logger.debug("CONFIGURATION resetPassword: credentials:null");
        }

        com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountByName(userName);
        if (account == null) {
            logger.error("CONFIGURATION resetPassword: External user does not allowed to change password.");
            throw new com.pelvemex.api.rest.v310.dto.PelvemexException("External user does not allowed to change password.");
        }
        // Either the ADMIN or the PELVEMEX_INTERNAL session role is enough to skip checking the
        // current password.
        boolean isAdminAndPelvemexInternalRole = StringUtils.equals(ApiSessionContext.getApiSessionContext().getApiSessionRole(), UserRole.Type.ADMIN.name())
                              || StringUtils.equals(ApiSessionContext.getApiSessionContext().getApiSessionRole(), UserRole.Type.PELVEMEX_INTERNAL.name());
        // Users whose session role is ADMIN or PELVEMEX_INTERNAL skip this check. Everyone else
        // must supply a current password that matches the stored hash.
        if ( !isAdminAndPelvemexInternalRole && !Sha512Crypt.verifyPassword(lc.getPassword(), account.getPassword())) {
            logger.error("CONFIGURATION resetPassword: wrong credentials");
            throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Wrong Credentials");
        }

        String password = lc.getNewPassword();

        try {
            logger.debug("CONFIGURATION resetPassword: doing validation");

            String apiVersion;
            PelvemexSession s = HttpSessionManagement.getInstance().getSessionCacheInstance().getPelvemexSession(
                    ApiSessionContext.getApiSessionContext().getApiSessionId());
            apiVersion = s.getFullApiVersion();

            if (Util.checkApiGenerationVersion(apiVersion, "v310.11")) {
                // Checking new password info: password policy and password reuse policy
                RbacManagerImpl.getInstance().validatePassword(account, password);
            } else {
                // Checking new password info: password policy only
                UserAccountManagement.validatePassword(password);
            }
        } catch (UserAccountManagement.InvalidPasswordException ex) {
            logger.error("CONFIGURATION resetPassword: New password is invalid");
            throw new com.pelvemex.api.rest.v310.dto.ValidationException(com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType.INVALID_DATA,
                    "New password is invalid");
        } catch (RbacException e) {
            logger.error("CONFIGURATION resetPassword: RbacException: " + e);
            throw new PelvemexException(e.getMessage());
        }
        logger.debug("CONFIGURATION resetPassword: setPassword");
        // The new password is placed on the model account before resetPassword persists it.
        account.setPassword(password);

        try {
            com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().resetPassword( account, false, true);
            // A null result falls through to the final return null.
            if (resAccount != null) {
                logger.debug("CONFIGURATION resetPassword: END");
                return adaptDtoUserAccount(resAccount);
            }
        } catch (com.pelvemex.util.PelvemexException ex) {
            logger.error("CONFIGURATION resetPassword: PelvemexException: " + ex);
            throw new PelvemexException("Failed to reset password");
        }
        logger.debug("CONFIGURATION resetPassword: END2");
        return null;
    }

    com.pelvemex.api.rest.v310.dto.UserAccount adaptDtoUserAccount(com.pelvemex.rbac.model.UserAccount account) {
        // The DTO's Uuid is typed USER_ACCOUNT, and only the deletable flag, disabled flag, name
        // and role names are copied; the password is never copied.
        com.pelvemex.api.rest.v310.dto.UserAccount dtoAccount = new com.pelvemex.api.rest.v310.dto.UserAccount(new Uuid(account.getUuid(),
                ManagedEntity.EntityTypeCode.USER_ACCOUNT));
        dtoAccount.setIsDeletable(account.getIsDeletable());
        dtoAccount.setIsDisabled(account.getIsDisabled());
        dtoAccount.setName(account.getName());
        dtoAccount.setRoleNames(account.getRoleNames());
        return dtoAccount;
    }

    com.pelvemex.rbac.model.UserAccount adaptModelUserAccount(com.pelvemex.api.rest.v310.dto.UserAccount account) {
        // Builds the model from id, name, roles and the two flags only, leaving the password out.
        return new com.pelvemex.rbac.model.UserAccount(account.getId(), account.getName(), account.getRoleNames(), account.getIsDeletable(), account.getIsDisabled());
    }

}
