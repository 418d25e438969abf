package com.pelvemex.rbac.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A role as stored for user accounts: its id, name and external groups. What the role may do comes
 * from the predefined REST API role of the same name, so this holds no privileges of its own.
 */
public class UserRole implements Role {

    /**
     * The predefined role names.
     */
    public enum Type {
        ADMIN,
        SYSTEM_ADMIN,
        READ_ONLY,
        PELVEMEX_INTERNAL,
        SERVICE_ACCOUNT
    }

    private String id;
    private String roleName;
    private Collection<String> externalGroups = new ArrayList<>();

    public UserRole(String roleName) {
        this.roleName = roleName;
    }

    /**
     * The predefined type of the given role name, ignoring case, or null if there is none.
     */
    public static Type typeFromRoleName(String roleName) {
        if (roleName != null) {
            for (Type type : Type.values()) {
                if (type.name().equalsIgnoreCase(roleName)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public Collection<Privilege> getPrivileges() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getExternalGroups() {
        return externalGroups;
    }

    @Override
    public void setExternalGroups(Collection<String> externalGroups) {
        this.externalGroups = externalGroups;
    }

    @Override
    public Collection<Access> getRestrictedAccesses() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getForbiddenAPIClients() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowed(Access access) {
        return false;
    }

    @Override
    public String toString() {
        return "UserRole{id=" + id + ", roleName=" + roleName + ", externalGroups=" + externalGroups + "}";
    }
}
