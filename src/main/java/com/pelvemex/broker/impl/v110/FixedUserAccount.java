package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role.AdminRole;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.model.Role;

/**
 * Helper to determine what is the Definition of the fixed users
 * @see UserAccount
 */
public class FixedUserAccount extends UserAccount {
	public static enum Type {
		ADMIN("admin", AdminRole.getInstance()),
		PELVEMEX_CENTER("tintricenter", PelvemexInternalRole.getInstance());
		
		private String name;
		private Role role;
		
		private Type(String n, Role r) {
			name = n;
			role = r;
		}
		
		public String getName() {
			return name;
		}
		
		public Role gerUserRole() {
			return role;
		}
	}
	
	private FixedUserAccount(String name, Role r) {
		super(buildUuid(name));
		this.setIsDeletable(false);
		this.setRole(r);
	}
	
	private static Uuid buildUuid(String name) {
		// The name is left-padded to 16 characters with '0', and any space in it also becomes '0'.
		// For example "admin" becomes "00000000000admin". Names longer than 16 characters are kept
		// whole.
		String paddedAdminStr = (String.format("%1$16s", name)).replace(' ', '0');
			// The result has the form serial + "-" + entity type code + "-" + padded name.
			return new Uuid(getFileSystemId() + "-"
					+ ManagedEntity.EntityTypeCode.USER_ACCOUNT
					+ "-" + paddedAdminStr);
	}
	
	private static String getFileSystemId() {
		try {
			return Platform.get().getSystemSerialNumber();
		} catch (ExecFailedException e) {
			// On failure every fixed-user uuid shares the literal prefix "FileSystemId".
			e.printStackTrace();
		}    	          		
		return "FileSystemId";
	}
	
	/**
	 * Given a user name, returns the definition of the type of Fixed User.
	 * If the user name doesn't match, returns null !
	 * @param userName
	 * @return FixedUser or null if not a known user
	 */
	public static Type getTypeOfFixedUser(String userName) {
		// Matching is exact and case-sensitive. A null or unknown name yields null.
		Type result = null;
		if (userName != null) {
			if (userName.equals(Type.ADMIN.name)) {
				result = Type.ADMIN;
			} else if (userName.equals(Type.PELVEMEX_CENTER.name)) {
				result = Type.PELVEMEX_CENTER;
			}
		}		
		return result;
	}
	
	
	/**
	 * Given a fixedUserName, returns the definition of a Fixed User.
	 * If the user name doesn't match, returns null !
	 * @param fixedUserName
	 * @return FixedUser ref or null if not a known user
	 */		
	public static UserAccount getFixedUserAccount(String fixedUserName) {
		UserAccount result = null;
		
		Type fu = getTypeOfFixedUser(fixedUserName);
		if (fu != null) {
			// Each call builds a fresh non-deletable account from the type's name and role. No
			// uuid is set on it here.
			result = new UserAccount();
			result.setName(fu.name);
			result.setRole(fu.role);
			result.setIsDeletable(false);
		}
		return result;
	}
}
