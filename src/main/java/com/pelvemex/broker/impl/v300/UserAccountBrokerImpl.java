/*
 * Adapts user accounts between the REST DTO type and the RBAC model type held by the
 * RbacManagerImpl singleton. Reads fetch model accounts and convert them with adaptDtoUserAccount,
 * which copies uuid, name, role names and the deletable and disabled flags but never a password.
 * Write methods return a String that is null on success and holds an error message or exception
 * text otherwise. updateUserAccount copies each requested property by reflection from the incoming
 * DTO onto a private UserAccountPropertiesImpl wrapper. The wrapper's overridden setters save each
 * change at once and keep any failure for the loop to collect.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.broker.UserAccountBroker;
import com.pelvemex.api.rest.v300.dto.UserAccount;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.rbac.impl.RbacManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

public class UserAccountBrokerImpl extends BaseManagedEntityBroker<UserAccount> implements UserAccountBroker{

    protected static Logger logger = Logger.getLogger("api");

    @Override
    public Collection<UserAccount> getUserAccounts() {
	// A new list is built on each call, with one DTO per model account in the order the manager
	// returns them.
	Collection<UserAccount> result = new ArrayList<UserAccount>();
	for (com.pelvemex.rbac.model.UserAccount account : RbacManagerImpl.getInstance().getUserAccounts()) {
	    result.add(adaptDtoUserAccount(account));
	}
	return result;
    }

    @Override
    public UserAccount getUserAccount(String userName) {
	// A missing name gives null, not an exception.
	com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountByName(userName);
	if (account != null) {
	    return adaptDtoUserAccount(account);
	}
	return null;
    }

    @Override
    public UserAccount getExternalUserAccount(String userName) {
	// Same as the name lookup, but against external accounts; null when none matches.
	com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getExternalUserAccountByName(userName);
	if (account != null) {
	    return adaptDtoUserAccount(account);
	}
	return null;
    }

    @Override
    public UserAccount createUserAccount(UserAccount uaWithoutUuid) throws PelvemexException {
	// The model constructor takes no password, so the password from the DTO is passed separately
	// to createUserAccount.
	com.pelvemex.rbac.model.UserAccount modelAccount = adaptModelUserAccount(uaWithoutUuid);
	try {
	    com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().createUserAccount(modelAccount, uaWithoutUuid.getPassword());
	    // A null from the manager is passed on as null rather than turned into an error.
	    if (resAccount == null) {
		return null;
	    }
	    return adaptDtoUserAccount(resAccount);
	} catch (com.pelvemex.util.PelvemexException ex) {
	    // Rewraps the internal PelvemexException as the API PelvemexException so callers see only the
	    // API type.
	    throw new PelvemexException(ex);
	}
    }

    @Override
    public String deleteUserAccount(Uuid userAccountUuid) {
	// Stays null on success and also for an unknown uuid, because a null lookup skips the delete;
	// only a thrown exception sets it.
	String result = null;
	com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountById(userAccountUuid.getUuid());
	try {
	    if (account != null) {
		com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().deleteUserAccount(account);
		if (resAccount != null) {
		    adaptDtoUserAccount(resAccount);
		}
	    }
	} catch (com.pelvemex.util.PelvemexException ex) {
	    result = ex.toString();
	}
	return result;
    }

    @Override
    public String updateUserAccount(UserAccount account, Set<String> propertiesToBeUpdated) {
	// Holds only the latest failure: if two properties fail, the second message overwrites the
	// first.
	String result = null;
	if (account == null) {
	    return "Invalid user";
	}

	com.pelvemex.rbac.model.UserAccount userAccount = RbacManagerImpl.getInstance().getUserAccountById(account.getId());
	if (userAccount == null) {
	    return "User does not exist";
	}
	// Checked after the account lookup, so an unknown user is reported even when no properties are
	// given.
	if (propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
	    return "Invalid properties";
	}
	// Setters on this wrapper write through to the model account and persist immediately, so
	// reflection on it performs the real update.
	UserAccountPropertiesImpl applianceImpl = new UserAccountPropertiesImpl(userAccount);
	ReflectUtils ru = ReflectUtils.getInstance();
	BrokerImplInfo implInfo = new BrokerImplInfo(applianceImpl);
	ArrayList<String> nameAndValues = new ArrayList<String>();
	for (String aProperty : propertiesToBeUpdated) {
	    // Unsupported properties set the message but do not stop the loop, so later supported
	    // properties are still applied.
	    if (implInfo.isSetterImplemented(aProperty)) {
		// Reads the value from the incoming DTO and writes it into the wrapper, which runs the
		// overridden setter and its updateUserAccount call.
		ru.setFieldValue(applianceImpl, aProperty, ru.getFieldValue(account, aProperty));
		nameAndValues.add(aProperty + ":" + ru.getFieldValue(account, aProperty));
		// getLastOperationException clears the field as it reads it, so each property sees only
		// its own failure.
		Exception te = applianceImpl.getLastOperationException();
		if (te != null) {
		    result = te.toString();
		    continue;
		}

	    } else {
		result = "Update of property " + aProperty + " is not supported.";
	    }
	}
	return result;
    }

    @Override
    public UserAccount getUserAccount(Uuid userUuid) {
	com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().getUserAccountById(userUuid.toString());
	if (resAccount != null) {
	    return adaptDtoUserAccount(resAccount);
	}
	return null;
    }

    @Override
    public String resetPassword(String userName, String password) {
	String result = null;
	try {
	    // Validation comes before the lookup, so a bad password returns "Invalid password" even
	    // for an unknown name.
	    UserAccountManagement.validatePassword(password);
	} catch (UserAccountManagement.InvalidPasswordException e) {
	    return "Invalid password";
	}
	com.pelvemex.rbac.model.UserAccount account = RbacManagerImpl.getInstance().getUserAccountByName(userName);
	if (account == null) {
	    return "External user does not allowed to change password.";
	}
	// The new password is set on the model account before it is handed to resetPassword.
	account.setPassword(password);
	try {
	    com.pelvemex.rbac.model.UserAccount resAccount = RbacManagerImpl.getInstance().resetPassword(account, false, true);
	    if (resAccount != null) {
		adaptDtoUserAccount(resAccount);
	    }
	} catch (com.pelvemex.util.PelvemexException ex) {
	    result = ex.toString();
	}
	return result;
    }

    @Override
    public UserAccount getManagedEntity(Uuid meUuid) throws PelvemexException {
	return null;
    }

    /**
     * Builds the DTO around the model uuid; no password is copied.
     */
    UserAccount adaptDtoUserAccount(com.pelvemex.rbac.model.UserAccount account) {
	UserAccount dtoAccount = new UserAccount(new Uuid(account.getUuid()));
	dtoAccount.setIsDeletable(account.getIsDeletable());
	dtoAccount.setIsDisabled(account.getIsDisabled());
	dtoAccount.setName(account.getName());
	dtoAccount.setRoleNames(account.getRoleNames());
	return dtoAccount;
    }

    com.pelvemex.rbac.model.UserAccount adaptModelUserAccount(UserAccount account) {
	return new com.pelvemex.rbac.model.UserAccount(account.getId(), account.getName(), account.getRoleNames(), account.getIsDeletable(), account.getIsDisabled());
    }

    /**
     * Used only as the reflection target in updateUserAccount; only the role-name, disabled and
     * deletable setters are overridden.
     */
    private class UserAccountPropertiesImpl extends UserAccount {

	private Exception lastOperationException;
	/**
	 * Replaced by the account the manager returns after each update, so later setters build on the
	 * saved state.
	 */
	private com.pelvemex.rbac.model.UserAccount _account;

	public UserAccountPropertiesImpl(com.pelvemex.rbac.model.UserAccount account) {
	    this._account = account;
	}

	@Override
	public void setRoleNames(List<String> rolenames) {
	    // The model is changed first, then persisted. Any exception is caught and stored so the
	    // reflection loop keeps going.
	    this._account.setRoleNames(rolenames);
	    try {
		_account = RbacManagerImpl.getInstance().updateUserAccount(_account);
	    } catch (Exception ex) {
		this.lastOperationException = new PelvemexException("Failed to set the role, reason: " + ex.toString());
	    }

	}

	@Override
	public void setIsDisabled(boolean isDisabled) {
	    this._account.setIsDisabled(isDisabled);
	    try {
		_account = RbacManagerImpl.getInstance().updateUserAccount(_account);
	    } catch (Exception ex) {
		this.lastOperationException = new PelvemexException("Failed disable the account, reason: " + ex.toString());
	    }
	}

	@Override
	public void setIsDeletable(boolean isDeletable) {
	    this._account.setIsDeletable(isDeletable);
	    try {
		_account = RbacManagerImpl.getInstance().updateUserAccount(_account);
	    } catch (Exception ex) {
		this.lastOperationException = new PelvemexException("Failed set deletable to the account, reason: " + ex.toString());
	    }
	}

	private Exception getLastOperationException() {
	    Exception t = lastOperationException;
	    lastOperationException = null;
	    return t;
	}
    }

    @Override
    public List<UserAccount> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
	return null;
    }
}
