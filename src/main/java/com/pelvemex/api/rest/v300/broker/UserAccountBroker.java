package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.dto.UserAccount;

import java.util.Collection;
import java.util.Set;

/**
 * Only createUserAccount declares a checked exception. delete, update and reset return a String
 * instead.
 */
public interface UserAccountBroker {

    Collection<UserAccount> getUserAccounts();

    public abstract UserAccount getExternalUserAccount(String name);

    /**
     * Returns a String and declares no checked exception.
     */
    public abstract String deleteUserAccount(Uuid uuidOfUserAccountToDelete);

    /**
     * Reset password for provided user account name
     * @param name of user account
     * @param newpassword New password to set
     * @return temporary password and user account information if return is successful, otherwise returns a list of reasons explaining the password validation failure
     */
    public abstract String resetPassword(String name, String newpassword);

    /**
     * updatedFields is a Set, so a field named twice counts once. The result comes back as a
     * String.
     */
    public abstract String updateUserAccount(UserAccount updatedUserAccount, Set<String> updatedFields);

    /**
     * This is the only method here that declares PelvemexException.
     */
    public abstract UserAccount createUserAccount(UserAccount newUserAccount) throws PelvemexException;

    /**
     * Overloaded with the Uuid form below. A bare null argument will not compile, because neither
     * String nor Uuid is the more specific type.
     */
    public abstract UserAccount getUserAccount(String name);

    public abstract UserAccount getUserAccount(Uuid uuid);
}
