package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Accounts are looked up by name or by Uuid, and deleted by Uuid.
 */
public interface UserAccountBroker {
    /**
     * Gets all user accounts.
     *
     * @return the collection of user accounts.
     */
    Collection<UserAccount> getUserAccounts();

    /**
     * Gets external user account.
     *
     * @param userName
     *            the name of the user account.
     *
     * @return the user account with the specified name.
     */
    UserAccount getExternalUserAccount(String userName);

    /**
     * Deletes a user account based on passed in account id.
     *
     * @param id
     *            The id referencing an existing user account in the system.
     * @return the user account as it exists in the system before it was deleted.
     */
    UserAccount deleteUserAccount(Uuid id) throws PelvemexException, ResourceNotFoundException;

    /**
     * Resets the password of a valid user account in the system.
     *
     * @param credentials
     *            an object containing the user account name and new password.
     * @return the resetted user account.
     */
    UserAccount resetPassword(RestApiCredentials credentials) throws PelvemexException;

    /**
     * Update a user account.
     *
     * @param userAccount
     *            the user account.
     * @param fieldNames
     *            the fields to update.
     */
    void updateUserAccount(UserAccount userAccount, Set<String> fieldNames) throws PelvemexException, ResourceNotFoundException;

    /**
     * Declares IOException as well as PelvemexException, so callers must handle both.
     */
    UserAccount createUserAccount(UserAccount userAccount) throws PelvemexException, IOException;

    /**
     * Lookup by name declares no checked exception.
     */
    UserAccount getUserAccount(String userName);

    /**
     * Unlike the name overload, this declares ResourceNotFoundException for an unknown Uuid.
     */
    UserAccount getUserAccount(Uuid id) throws ResourceNotFoundException;
}
