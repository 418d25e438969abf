/*
 * Builds user accounts for a fixed set of built-in names. Each Type constant pairs a login name
 * with its role, getTypeOfFixedUser matches a name exactly against those constants, and
 * getFixedUserAccount creates a non-deletable account whose uuid is derived from that name.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.AdminRole;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.rbac.model.Role;

public class FixedUserAccount extends UserAccount {
    public enum Type {
        ADMIN("admin", AdminRole.getInstance()),
        PELVEMEX_CENTER("tintricenter", PelvemexInternalRole.getInstance());

        private String name;
        private Role role;

        Type(String userName, Role userRole) {
            name = userName;
            role = userRole;
        }

        public String getName() { return name; }

        public Role gerUserRole() { return role; }
    };

    private FixedUserAccount(String name, Role role) {
        super(buildUuid(name));
        setIsDeletable(false);
        setRole(role);
    }

    // Builds the user uuid with the name left-padded with zeros to 16 characters.
    private static Uuid buildUuid(String name) {
        // Right-justifies the name to width 16 and turns every space into a zero, so "admin"
        // becomes "00000000000admin". Names longer than 16 characters are kept whole, and spaces
        // inside a name also become zeros.
        String paddedAdminStr = String.format("%1$16s", name).replace(' ', '0');

        return new Uuid(getFileSystemId() + "-" +
                ManagedEntity.EntityTypeCode.USER_ACCOUNT + "-" + paddedAdminStr,
                ManagedEntity.EntityTypeCode.USER_ACCOUNT);
    }

    private static String getFileSystemId() {
         return "FileSystemId";
    }

    /**
     * Matching is case-sensitive; a null name or any other name gives null.
     */
    public static Type getTypeOfFixedUser(String userName) {
        Type result = null;
        if (userName != null) {
            if ( userName.equals( Type.ADMIN.name)) {
                result = Type.ADMIN;
            }  else if ( userName.equals( Type.PELVEMEX_CENTER.name)) {
                result = Type.PELVEMEX_CENTER;
            }
        }
        return result;
    }

    public static UserAccount getFixedUserAccount(String fixedUserName) {
        UserAccount result = null;

        Type fu = getTypeOfFixedUser(fixedUserName);
        if (fu != null) {
            // Each call builds a new instance, and the name is set on it separately after the
            // constructor has set the uuid, deletability and role.
            result = new FixedUserAccount(fu.name, fu.role);
            result.setName(fu.name);
        }
        return result;
    }
}
