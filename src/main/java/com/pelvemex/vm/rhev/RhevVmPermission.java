/*
 * Each constructor sets the role and exactly one of user or group, leaving the other null.
 * Permissions are compared through the id-based equals of RhevRole, RhevUser and RhevGroup.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

import java.util.Objects;

/**
 * A role granted on a VM to a user or to a group.
 */
public class RhevVmPermission {
    private RhevRole role;
    private RhevUser user;
    private RhevGroup group;

    public RhevVmPermission(RhevRole role, RhevUser user) {
        this.role = role;
        this.user = user;
    }

    public RhevVmPermission(RhevRole role, RhevGroup group) {
        this.role = role;
        this.group = group;
    }

    public RhevRole getRole() {
        return role;
    }

    public RhevUser getUser() {
        return user;
    }

    public RhevGroup getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RhevVmPermission)) {
            return false;
        }
        RhevVmPermission other = (RhevVmPermission) obj;
        // A user grant never equals a group grant, even with the same role, because one side's
        // user is null and the other's is not.
        return Objects.equals(role, other.role) && Objects.equals(user, other.user) && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal permissions land in the same
        // bucket.
        return Objects.hash(role, user, group);
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
