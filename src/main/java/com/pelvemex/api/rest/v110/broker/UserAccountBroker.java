/*
 * Declares user account lookup by name or Uuid, creation, deletion, update and password reset;
 * none declares a checked exception, and delete, update and reset return a String.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;

public interface UserAccountBroker {

    public UserAccount getUserAccount(String user);

    public UserAccount getUserAccount(Uuid uuid);

    public UserAccount createUserAccount(UserAccount userAccount);

    public String deleteUserAccount(Uuid uuid);

    public String updateUserAccount(Uuid acctUuid);

    public String resetPassword(String userName, String newPassword);

}
