/*
 * Models accounts with fixed names that cannot be deleted and whose UUID is derived from the name;
 * getTypeOfFixedUser maps an exact, case-sensitive name to its Type and returns null for null or
 * any other name.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;

public class FixedUserAccount extends UserAccount {

    public enum Type {
        ADMIN("admin"),
        PELVEMEX_CENTER("tintricenter");

        private String name;

        private Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private FixedUserAccount(String name) {
        super(buildUuid(name));

        setIsDeletable(false);
    }

    private static final int ID_SUFFIX_LENGTH = 16;

    private static Uuid buildUuid(String name) {
        // Left-pads the name with spaces to 16 characters and turns every space into '0', so
        // "admin" becomes "00000000000admin"; longer names keep their full length, and spaces
        // inside a name also become '0'.
        String paddedAdminStr = String.format("%1$" + ID_SUFFIX_LENGTH + "s", name).replace(' ', '0');
        // Joins the fixed literal from getFileSystemId, the USER_ACCOUNT type code and the padded
        // name with hyphens.
        return new Uuid(getFileSystemId() + "-" + ManagedEntity.EntityTypeCode.USER_ACCOUNT + "-" + paddedAdminStr);
    }

    private static String getFileSystemId() {
        return "FileSystemId";
    }

    public static Type getTypeOfFixedUser(String userName) {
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
}
