/*
 * Changes stored account passwords on behalf of the caller named by a Credentials object. A
 * plain-text password is length-checked, hashed with Sha512Crypt and passed, with a lower-cased
 * username, to a shared step. That step compares the hash with the stored one, pushes it to the
 * platform under its lock for most accounts, then saves it through SetPassword. The privileged
 * path lets only the admin account or the internal operation user change another account, and both
 * public paths log the change afterwards.
 */
package com.pelvemex.management;

import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.UserNotFoundException;
import com.pelvemex.db.transactions.GetPassword;
import com.pelvemex.db.transactions.SetPassword;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.sm.common.management.Sha512Crypt;
import com.pelvemex.util.Log;

public class UserAccountManagement {
	/**
	 * Identity of the caller, set once by the constructor and read by both password-changing
	 * methods to decide who is acting.
	 */
	private Credentials credentialsProvider = null;

	@Deprecated
	public UserAccountManagement(Credentials cp) {
		// Rejecting null here keeps the later getUsername calls from failing with a
		// NullPointerException.
		if (cp == null) {
			throw new IllegalArgumentException("PelvemexSystemCrendentialProvider is null, cannot undertake ");
		}
		this.credentialsProvider = cp;
	}

	@Deprecated
	public void changePasswordForAccount(String username, String newPassword)
			throws InsufficientPrivilegeException, InvalidPasswordException, UserNotFoundException, PelvemexSystem.ConfigurationException {
		String currentUser = this.credentialsProvider.getUsername();

		// Check privilege of password change:
		// only admin or the internal operation user can change a password...
		if ( !( currentUser.equalsIgnoreCase(FixedUserAccount.Type.ADMIN.getName()) ||
				currentUser.equalsIgnoreCase(RbacManagerImpl.getInstance().getInternalOpAuditEventUserName())
				) ) {
			throw new InsufficientPrivilegeException();
		}

		// The change runs before the log call, so any exception it throws leaves no
		// CONFIG_CHANGED_PASSWORD entry.
		changePasswordHelper(username, newPassword);
		Log.log(Log.Message.CONFIG_CHANGED_PASSWORD, currentUser, username);
	}

	@Deprecated
	public void changePassword(String newPassword)
			throws InvalidPasswordException, UserNotFoundException, PelvemexSystem.ConfigurationException {
		String username = this.credentialsProvider.getUsername();
		changePasswordHelper(username, newPassword);
		// The same name is logged as both actor and target because callers can only change their
		// own password here.
		Log.log(Log.Message.CONFIG_CHANGED_PASSWORD, username, username);
	}

	@Deprecated
	public boolean changeAdminCryptedPassword(String cryptedPassword) throws PelvemexSystem.ConfigurationException {
		return changeCryptedPassword(FixedUserAccount.Type.ADMIN.getName(), cryptedPassword);
	}

	@Deprecated
	private boolean changeCryptedPassword(String userName, String cryptedPassword) throws PelvemexSystem.ConfigurationException {
		// A null or empty hash returns false without touching the database or the platform.
		if ((cryptedPassword != null) && !cryptedPassword.isEmpty()) {
			String currentCryptedPassword = null;
			try {
		        currentCryptedPassword = new GetPassword(userName).execute();
			} catch (PersistenceException e) {
				throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_CHANGE_ADMIN_PASSWORD_FAILED_COULD_NOT_GET_PASSWORD, e.getMessage());
			}
	        // Equal hashes mean there is nothing to do, and returning false separates this no-op
	        // from a real change; a null stored value falls through to the update.
	        if( (currentCryptedPassword != null) && currentCryptedPassword.equals(cryptedPassword)) {
	        	//password already changed to relevant value
	        	return false;
	        }
	        try {
		        // The platform step is skipped when either fake flag is set or the account is the
		        // PelvemexCenter one, but the database save below still runs in all these cases.
		        if ( !FakeStub.FAKE_SET_ADMIN_PASSWORD &&
		        	 !FakeStub.FAKE_ALL &&
		        	 !FixedUserAccount.Type.PELVEMEX_CENTER.getName().equals(userName)) {
		        	 // The platform password is not updated for the PelvemexCenter account.
					Platform.acquireLock();
					// The release sits in finally, so a failing setAdminPassword never leaves the
					// platform lock held.
					try {
						Platform.get().setAdminPassword(cryptedPassword);
					} finally {
						Platform.releaseLock();
					}
		        }
	        } catch (ExecFailedException e) {
				throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_CHANGE_ADMIN_PASSWORD_FAILED_SAVE_PASSWORD_EXEC_EXCEPTION, e.getMessage());
	        }
	        // The database is written only after the platform step succeeded, so an
	        // ExecFailedException leaves the stored hash as it was.
	        try {
	        	// save the 'current password' within DB...
		        new SetPassword(userName, cryptedPassword).execute();
			} catch (PersistenceException e) {
				throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_CHANGE_ADMIN_PASSWORD_FAILED_SAVE_PASSWORD_PERSISTENCE_EXCEPTION, e.getMessage());
			}
	        return true;
		} else {
			return false;
		}
	}

	@Deprecated
	private void changePasswordHelper(String username, String newPassword)
			throws InvalidPasswordException, UserNotFoundException, PelvemexSystem.ConfigurationException {
		 validatePassword(newPassword);
		 String cryptedPassword = Sha512Crypt.crypt(newPassword);
		 // Usernames are lower-cased before lookup and save, so "Bob" and "bob" reach the same
		 // stored record.
		 username = username.toLowerCase();
		 // The boolean result is ignored, so a password equal to the stored one is treated like a
		 // completed change and still logged by the callers.
		 changeCryptedPassword(username, cryptedPassword);
	}

	public static boolean validatePassword(String newPassword) throws InvalidPasswordException {
		// The minimum is six characters: "abcde" throws UI_NEW_PASSWORD_TOO_SHORT, "abcdef"
		// passes, and null is rejected the same way; the method never returns false.
		if (newPassword == null || newPassword.length() < 6) {
			throw new InvalidPasswordException(Log.Message.UI_NEW_PASSWORD_TOO_SHORT);
		}
		return true;
	}

	public static class InvalidPasswordException extends PelvemexSystem.LoggedException {
		public InvalidPasswordException(Log.Message msg, Object ... args) {
			super(msg, args);
		}
	}

	/**
	 * Every instance carries UI_INSUFFICIENT_PREVILEGES, and the given args only fill that
	 * message.
	 */
	public static class InsufficientPrivilegeException extends PelvemexSystem.LoggedException {
		public InsufficientPrivilegeException(Object... args) {
			super(Log.Message.UI_INSUFFICIENT_PREVILEGES, args);
		}
	}

}
